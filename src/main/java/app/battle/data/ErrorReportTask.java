/*
 * Reports an exception on the activity in one of three ways chosen by kind: as message text with
 * the preview button re-enabled, as a toast, or as a notice that the run could not be sent but
 * stays on the phone, also re-enabling the button.
 */
package app.battle.data;

import se.lorrara.thebattle.MainActivity;

public final class ErrorReportTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Exception error;

    public ErrorReportTask(MainActivity mainActivity, Exception exc, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.error = exc;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Exception exc = this.error;
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                mainActivity.previewButton.setEnabled(true);
                mainActivity.messageView.setText(exc.getMessage());
                return;
            case 1:
            // Kinds 1 to 4 share the toast path.
            case 2:
            case 3:
            case 4:
                mainActivity.showToast(exc.getMessage());
                return;
            // SaveRunTask posts kind 5, which lands here after a failed save.
            default:
                mainActivity.previewButton.setEnabled(true);
                mainActivity.messageView.setText(mainActivity.localize("Rundan kunde inte skickas just nu: ", "The run could not be sent right now: ") + exc.getMessage() + "\n" + mainActivity.localize("Rundan ligger kvar på telefonen.", "The run remains on the phone."));
                return;
        }
    }
}
