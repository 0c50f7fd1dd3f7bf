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
    public final RunSession run;
    public final String runId;
    public final String runName;
    public final JSONObject stats;
    /**
     * Parallel to the spinner's items; the selected position indexes it, and the empty string
     * means no shoe.
     */
    public final ArrayList shoeIds;
    public final Spinner shoeSpinner;

    public SaveRunClickListener(MainActivity mainActivity, RunSession run, String runId, String runName, JSONObject stats, ArrayList shoeIds, Spinner spinner) {
        this.activity = mainActivity;
        this.run = run;
        this.runId = runId;
        this.runName = runName;
        this.stats = stats;
        this.shoeIds = shoeIds;
        this.shoeSpinner = spinner;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The shoe id is taken when Save is clicked, not when the dialog was built.
        activity.backgroundExecutor.execute(new SaveRunTask(activity, run, runId, runName, (String) shoeIds.get(shoeSpinner.getSelectedItemPosition()), stats));
    }
}
