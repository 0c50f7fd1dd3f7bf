/*
 * Confirms a shoe removal from its dialog's positive button by queueing SessionSyncTask with code
 * 2 and the chosen shoe on the activity's background executor.
 */
package app.battle.data;

import se.lorrara.thebattle.MainActivity;

public final class RemoveShoeConfirmListener implements android.content.DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final RunningShoe shoe;

    public RemoveShoeConfirmListener(MainActivity activity, RunningShoe shoe) {
        this.activity = activity;
        this.shoe = shoe;
    }

    @Override
    public final void onClick(android.content.DialogInterface dialog, int which) {
        activity.backgroundExecutor.execute(new SessionSyncTask(activity, shoe, 2));
    }
}
