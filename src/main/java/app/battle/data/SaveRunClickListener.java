/*
 * Positive-button handler of the run preview dialog: on click it reads the shoe chosen in the
 * spinner and queues a SaveRunTask on the activity's backgroundExecutor with the run id, name,
 * stats and that shoe id. The stats travel along so the result dialog can fall back on them.
 */
package app.battle.data;

import android.content.DialogInterface;
import android.widget.Spinner;

import java.util.ArrayList;

import org.json.JSONObject;

import se.lorrara.thebattle.MainActivity;

public final class SaveRunClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final RunSession serverApi;
    public final String runId;
    public final String runName;
    public final JSONObject stats;
    /**
     * Parallel to the spinner's items; the selected position indexes it, and the empty string
     * means no shoe.
     */
    public final ArrayList shoeIds;
    public final Spinner shoeSpinner;

    public SaveRunClickListener(MainActivity mainActivity, RunSession serverApi, String runId, String runName, JSONObject stats, ArrayList shoeIds, Spinner spinner) {
        this.activity = mainActivity;
        this.serverApi = serverApi;
        this.runId = runId;
        this.runName = runName;
        this.stats = stats;
        this.shoeIds = shoeIds;
        this.shoeSpinner = spinner;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity mainActivity = this.activity;
        RunSession serverApi = this.serverApi;
        String runId = this.runId;
        String runName = this.runName;
        JSONObject stats = this.stats;
        // The shoe id is taken when Save is clicked, not when the dialog was built.
        mainActivity.backgroundExecutor.execute(new SaveRunTask(mainActivity, serverApi, runId, runName, (String) this.shoeIds.get(this.shoeSpinner.getSelectedItemPosition()), stats));
    }
}
