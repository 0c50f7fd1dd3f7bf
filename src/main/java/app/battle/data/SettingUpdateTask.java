/*
 * Sends one account change to the server on the background executor, chosen by kind: 0 saves the
 * setting named by first with the value second, 1 approves the fair-play review of run first with
 * the note second, and 2 adds a running shoe with brand first and model second. Success posts the
 * matching UiUpdateTask step; failure toasts the error.
 */
package app.battle.data;

import org.json.JSONObject;

import se.lorrara.thebattle.MainActivity;

public final class SettingUpdateTask implements Runnable {
    public final MainActivity activity;
    public final String first;
    public final String second;
    public final int kind;

    public SettingUpdateTask(MainActivity activity, String first, String second, int kind) {
        this.activity = activity;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public final void run() {
        final MainActivity act = this.activity;
        try {
            String token = act.requireSession().accessToken;
            switch (kind) {
                case 0:
                    act.apiClient.postPlanAction(new JSONObject().put("action", "battle_update_setting")
                        .put("key", first).put("value", second), token);
                    act.runOnUiThread(new UiUpdateTask(act, 4));
                    return;
                case 1:
                    act.pendingReviews = act.apiClient.approveFairPlayReview(first, second, token);
                    act.runOnUiThread(new UiUpdateTask(act, 5));
                    return;
                default:
                    act.apiClient.postPlanAction(new JSONObject().put("action", "battle_add_running_shoe")
                        .put("brand", first).put("model", second), token);
                    act.runOnUiThread(new UiUpdateTask(act, 8));
                    return;
            }
        } catch (Exception error) {
            act.runOnUiThread(new ErrorReportTask(act, error, 1));
        }
    }
}
