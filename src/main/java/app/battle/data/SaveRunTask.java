/*
 * Saves a previewed run through apiClient with the current session's token and the chosen shoe,
 * then resets tracking, drops the profile and posts the result dialog (AccountResultTask kind 1)
 * to the UI thread. Any failure instead posts ErrorReportTask kind 5, whose message says the run
 * stays on the phone.
 */
package app.battle.data;

import org.json.JSONObject;

import se.lorrara.thebattle.MainActivity;

public final class SaveRunTask implements Runnable {
    public final MainActivity activity;
    public final RunSession run;
    public final String runId;
    public final String runName;
    public final String shoeId;
    public final JSONObject stats;

    public SaveRunTask(MainActivity mainActivity, RunSession run, String runId, String runName, String shoeId, JSONObject stats) {
        this.activity = mainActivity;
        this.run = run;
        this.runId = runId;
        this.runName = runName;
        this.shoeId = shoeId;
        this.stats = stats;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        String runId = this.runId;
        String runName = this.runName;
        String shoeId = this.shoeId;
        JSONObject stats = this.stats;
        try {
            JSONObject response = mainActivity.apiClient.claimRun(run, runId, runName, shoeId, mainActivity.requireSession().accessToken);
            // Reset and profile clearing run only after claimRun returns; if requireSession or
            // claimRun throws, tracking and profile are left as they were.
            mainActivity.sendTrackingCommand("reset");
            mainActivity.profile = null;
            mainActivity.runOnUiThread(new AccountResultTask(mainActivity, response, stats, 1));
        } catch (Exception ex) {
            mainActivity.runOnUiThread(new ErrorReportTask(mainActivity, ex, 5));
        }
    }
}
