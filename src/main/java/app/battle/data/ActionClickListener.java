/*
 * Dialog button handler whose action code, given at construction, picks what a click does to the
 * MainActivity: queue a UiUpdateTask, send a stop command, re-enable preview, or show the main
 * UI.
 */
package app.battle.data;

import android.content.DialogInterface;

import se.lorrara.thebattle.MainActivity;

public final class ActionClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public ActionClickListener(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity mainActivity = this.activity;
        switch (this.action) {
            case 0:
                mainActivity.backgroundExecutor.execute(new UiUpdateTask(mainActivity, 2));
                return;
            case 1:
                mainActivity.sendTrackingCommand("stop");
                return;
            case 2:
                // Action 2 is the preview dialog's Cancel button.
                mainActivity.previewButton.setEnabled(true);
                return;
            case 3:
                // Action 3 is the saved-run dialog's leaderboard button, so currentTab is set
                // before showMainUi runs; that dialog's Close button, action 4, takes the default
                // branch.
                mainActivity.currentTab = "leader";
                mainActivity.showMainUi(true);
                return;
            default:
                mainActivity.showMainUi(true);
                return;
        }
    }
}
