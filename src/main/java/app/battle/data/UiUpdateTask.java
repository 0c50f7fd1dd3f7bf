/*
 * Runs one step chosen at construction. Step 0 pushes map data into the map page. Steps 1 and 2
 * call the server with the current session and post their outcome back to the UI thread. The
 * remaining steps are short follow-ups that show a message and reload or rebuild the screen, and
 * step 2 chains to step 7 after a successful deletion request.
 */
package app.battle.data;

import app.net.BattleApiClient;
import se.lorrara.thebattle.MainActivity;
import se.lorrara.thebattle.RunTrackingService;

public final class UiUpdateTask implements Runnable {
    public final MainActivity activity;
    public final int step;

    public UiUpdateTask(MainActivity activity, int step) {
        this.step = step;
        this.activity = activity;
    }

    @Override
    public final void run() {
        final MainActivity act = this.activity;
        switch (this.step) {
            case 0:
                // The whole map update is skipped while mapView is null.
                if (act.mapView != null) try {
                    Battle b = act.profile;
                    if (b != null) {
                        String data = b.overview.territories().toString();
                        // quote turns each text into a string literal, so filter walking becomes
                        // setActivityFilter("walking") and the page receives the data as a string
                        // argument.
                        act.mapView.evaluateJavascript("setTerritories(" + org.json.JSONObject.quote(data) + ")", null);
                    }
                    act.mapView.evaluateJavascript("setActivityFilter(" + org.json.JSONObject.quote(act.mapFilter) + ")", null);
                    org.json.JSONArray pts = act.trackingState.optJSONArray("points");
                    if (pts != null) {
                        String geo = pts.toString();
                        act.mapView.evaluateJavascript("setRoute(" + org.json.JSONObject.quote(geo) + ")", null);
                    }
                }
                catch (Exception ignored) {
                }
                return;
            case 1:
            {
                try {
                    Session session = act.requireSession();
                    RunSession run = RunTrackingService.loadFinishedRun(act);
                    // A missing finished run ends the step with a localized error before anything
                    // is sent to the server.
                    if (run == null) {
                        throw new Exception(act.localize("Rundan saknar tillr\u00e4ckligt med GPS-data.", "The run lacks enough GPS data."));
                    }
                    final String title = act.runTitle(run.startedAt);
                    BattleApiClient api = act.apiClient;
                    String userId = session.userId;
                    // The private session is created first because its id goes into the preview
                    // request.
                    String sessionId = api.createPrivateSession(run, userId, title, session.accessToken);
                    org.json.JSONObject request = new org.json.JSONObject();
                    request.put("action", "battle_preview_run");
                    request.put("sessionId", sessionId);
                    request.put("runSession", run.toJson());
                    org.json.JSONObject result = api.postPlanAction(request, session.accessToken);
                    final org.json.JSONObject preview = result.getJSONObject("preview");
                    // A preview that cannot be saved is turned into an error, so PreviewOrSaveTask
                    // only receives previews that can be saved. A response without a preview makes
                    // getJSONObject throw and takes the same error path.
                    if (!preview.optBoolean("canSave")) {
                        throw new Exception(act.localize("Rutten omsluter \u00e4nnu inget omr\u00e5de som kan sparas.", "The route does not enclose an area that can be saved yet."));
                    }
                    act.runOnUiThread(new PreviewOrSaveTask(act, run, sessionId, title, preview));
                } catch (Exception err) {
                    act.runOnUiThread(new ErrorReportTask(act, err, 0));
                }
                return;
            }
            case 2:
            {
                try {
                    BattleApiClient api = act.apiClient;
                    String token = act.requireSession().accessToken;
                    org.json.JSONObject payload = new org.json.JSONObject();
                    payload.put("action", "privacy_request_account_deletion");
                    payload.put("confirmation", "RADERA");
                    // The stored session is removed only after postPlanAction returns. If the request
                    // throws, the user stays signed in and ErrorReportTask mode 3 reports the
                    // error.
                    api.postPlanAction(payload, token);
                    act.sessionStore.preferences.edit().remove("session").apply();
                    act.session = null;
                    act.runOnUiThread(new UiUpdateTask(act, 7));
                } catch (Exception err) {
                    act.runOnUiThread(new ErrorReportTask(act, err, 3));
                }
                return;
            }
            case 3:
            {
                act.showMainUi(true);
                return;
            }
            case 4:
            {
                act.showToast(act.localize("Sparat.", "Saved."));
                act.loadProfile(true);
                return;
            }
            case 5:
            {
                act.showToast(act.localize("Rundan \u00e4r godk\u00e4nd och publicerad p\u00e5 kartan.", "The run has been approved and published on the map."));
                // currentTab is set to "reviews" before showMainUi rebuilds the screen.
                act.currentTab = "reviews";
                act.showMainUi(false);
                act.loadProfile(false);
                return;
            }
            case 6:
            {
                act.showToast(act.localize("L\u00f6pskon \u00e4r borttagen.", "The running shoe was removed."));
                act.loadProfile(false);
                return;
            }
            case 7:
            {
                act.showSignIn();
                return;
            }
            default:
            {
                act.showToast(act.localize("L\u00f6pskon \u00e4r tillagd.", "The running shoe was added."));
                act.loadProfile(false);
                return;
            }
        }
    }
}
