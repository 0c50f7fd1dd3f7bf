/*
 * Re-enables the activity's preview button when the preview dialog is cancelled, for example with
 * back, which its button handlers do not cover.
 */
package app.battle.data;

import android.content.DialogInterface;

import se.lorrara.thebattle.MainActivity;

public final class EnableOnCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;

    public EnableOnCancelListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        this.activity.previewButton.setEnabled(true);
    }
}
