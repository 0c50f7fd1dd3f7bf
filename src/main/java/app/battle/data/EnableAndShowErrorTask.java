/*
 * Restores a form after a failed request by re-enabling the button and putting the exception's
 * message in the message view; both kinds do the same.
 */
package app.battle.data;

import android.widget.Button;
import android.widget.TextView;

public final class EnableAndShowErrorTask implements Runnable {
    /**
     * PreviewOrSaveTask's session-load failure passes kind 1.
     */
    public final int kind;
    public final Button button;
    public final TextView messageView;
    public final Exception error;

    public EnableAndShowErrorTask(Button button, TextView textView, Exception exc, int kind) {
        this.kind = kind;
        this.button = button;
        this.messageView = textView;
        this.error = exc;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.button.setEnabled(true);
                this.messageView.setText(this.error.getMessage());
                return;
            default:
                this.button.setEnabled(true);
                this.messageView.setText(this.error.getMessage());
                return;
        }
    }
}
