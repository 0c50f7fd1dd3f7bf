/*
 * Four follow-ups chosen by kind, each reading first and second as its own types. 0 (MainActivity,
 * Session) ends the old session at the auth server after a local sign-out; a failure changes
 * nothing, since the app is signed out already. 1 (WebView, JSONArray) draws a route on the
 * review map, as UiUpdateTask step 0 does on the main map. 2 (MainActivity, RunningShoe) removes
 * a shoe. 3 (RunState, Typeface) hands a loaded font to its callback.
 */
package app.battle.data;

import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.RunState;
import app.net.BattleApiClient;
import se.lorrara.thebattle.MainActivity;

public final class SessionSyncTask implements Runnable {
    public final Object first;
    public final Object second;
    public final int kind;

    public SessionSyncTask(Object first, Object second, int kind) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
            {
                MainActivity act = (MainActivity) first;
                try {
                    JSONObject config = act.apiClient.getConfig();
                    BattleApiClient.request("POST", config.getString("supabaseUrl") + "/auth/v1/logout", null,
                        config.getString("supabaseAnonKey"), ((Session) second).accessToken);
                } catch (Exception ignored) {
                }
                return;
            }
            case 1:
                ((WebView) first).evaluateJavascript("setRoute(" + JSONObject.quote(((JSONArray) second).toString()) + ")", null);
                return;
            case 2:
            {
                MainActivity act = (MainActivity) first;
                try {
                    act.apiClient.postPlanAction(new JSONObject().put("action", "battle_remove_running_shoe")
                        .put("runningShoeId", ((RunningShoe) second).id), act.requireSession().accessToken);
                    act.runOnUiThread(new UiUpdateTask(act, 6));
                } catch (Exception error) {
                    act.runOnUiThread(new ErrorReportTask(act, error, 2));
                }
                return;
            }
            default:
                // The overview has no use for the font; as DispatchTask's last kind, the callback
                // only receives it.
                ((RunState) first).getClass();
                return;
        }
    }
}
