/*
 * Runs one of three steps chosen by mode. Mode 0 loads the native battle view into the activity's
 * profile and mode 1 loads the fair-play reviews, both off the UI thread. Mode 2 redraws the
 * current tab on the UI thread. Mode 0 chains to mode 2 with the same showToast value, so the
 * toast is shown only after the redraw.
 */
package app.battle.data;

import java.net.HttpURLConnection;

import app.net.BattleApiClient;
import se.lorrara.thebattle.MainActivity;

public final class DataLoadTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final boolean showToast;

    public DataLoadTask(MainActivity activity, boolean showToast, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.showToast = showToast;
    }

    @Override
    public final void run() {
        final boolean toast = this.showToast;
        final MainActivity act = this.activity;
        switch (mode) {
            case 0:
            {
                try {
                    // requireSession and the request both throw into the catch below, which passes
                    // the error and the toast flag to ErrorToastTask on the UI thread.
                    Session session = act.requireSession();
                    BattleApiClient api = act.apiClient;
                    String base = (String) api.owner;
                    String token = session.accessToken;
                    act.profile = new Battle(BattleApiClient.request("GET", base + "/api/plans?battleView=native", null, null, token));
                    act.runOnUiThread(new DataLoadTask(act, toast, 2));
                } catch (Exception err) {
                    act.runOnUiThread(new ErrorToastTask(act, toast, err));
                }
                return;
            }
            case 1:
            {
                try {
                    BattleApiClient api = act.apiClient;
                    String token = act.requireSession().accessToken;
                    String base = (String) api.owner;
                    org.json.JSONArray reviews = BattleApiClient.request("GET", base + "/api/plans?battleView=reviews", null, null, token).optJSONArray("fairPlayReviews");
                    // A response without fairPlayReviews is treated as an empty list, not as an
                    // error.
                    final org.json.JSONArray data = reviews == null ? new org.json.JSONArray() : reviews;
                    // firstEnable is true only on the first successful load after reviewEnabled
                    // was false, for example after sign-out in ViewActionClickListener cleared it.
                    final boolean firstEnable = !act.reviewEnabled;
                    // All fields are set before the UI task is posted, so ReviewLoadedTask runs
                    // after they hold the new values.
                    act.reviewEnabled = true;
                    act.pendingReviews = data;
                    act.runsLoading = false;
                    act.runOnUiThread(new ReviewLoadedTask(act, firstEnable, toast));
                } catch (Exception error) {
                    // runsLoading is cleared on both paths. A CodedException with code 403 is
                    // passed on as forbidden; any other error is passed on as not forbidden.
                    act.runsLoading = false;
                    boolean forbidden = error instanceof CodedException && ((CodedException) error).code == HttpURLConnection.HTTP_FORBIDDEN;
                    act.runOnUiThread(new ResetStateTask(act, forbidden, toast, error));
                }
                return;
            }
            default:
            {
                // The tab is redrawn only when content is set; the toast is shown either way when
                // requested.
                if (act.content != null) {
                    act.showTab(act.currentTab);
                }
                if (toast) {
                    act.showToast(act.localize("Uppdaterat", "Updated"));
                }
                return;
            }
        }
    }
}
