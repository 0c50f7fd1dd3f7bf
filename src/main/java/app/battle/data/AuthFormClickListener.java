/*
 * Serves two forms with one listener type, with the mode picking the behavior. Modes 0 and 1
 * switch the account form between signing in and creating an account, and mode 2 checks a brand
 * and model from a dialog and submits them. The fields hold different things in different modes,
 * so each branch casts them to what its constructor stored.
 */
package app.battle.data;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import se.lorrara.thebattle.MainActivity;

public final class AuthFormClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final Object value;
    public final EditText input;
    /**
     * KeyEvent.Callback is a common supertype of Button and AlertDialog, so this field can hold
     * either.
     */
    public final KeyEvent.Callback view;

    /**
     * This constructor always sets mode 2: view is the dialog, input holds the brand and value
     * holds the model.
     */
    public AuthFormClickListener(AlertDialog view, EditText input, EditText value, MainActivity activity) {
        this.mode = 2;
        this.activity = activity;
        this.input = input;
        this.value = value;
        this.view = view;
    }

    /**
     * Here value is a one-element flag array that is changed in place, so any holder of the same
     * array sees the new state.
     */
    public AuthFormClickListener(MainActivity activity, boolean[] value, EditText input, Button view, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.value = value;
        this.input = input;
        this.view = view;
    }

    @Override
    public final void onClick(View v) {
        final KeyEvent.Callback target = this.view;
        final Object flag = this.value;
        final MainActivity activity = this.activity;
        switch (mode) {
            case 0:
            {
                ((boolean[]) flag)[0] = false;
                input.setVisibility(View.GONE);
                ((Button) target).setText(activity.localize("Logga in", "Sign in"));
                return;
            }
            case 1:
            {
                ((boolean[]) flag)[0] = true;
                input.setVisibility(View.VISIBLE);
                ((Button) target).setText(activity.localize("Skapa konto", "Create account"));
                return;
            }
            default:
            {
                String brand = input.getText().toString().trim();
                String model = ((EditText) flag).getText().toString().trim();
                // Both texts are trimmed first, so "  " counts as empty. On failure only a toast
                // is shown and the dialog stays open for correction.
                if (brand.isEmpty() || model.isEmpty()){
                    activity.showToast(activity.localize("Fyll i b\u00e5de m\u00e4rke och modell.", "Enter both brand and model."));
                } else {
                    ((AlertDialog) target).dismiss();
                    activity.backgroundExecutor.execute(new SettingUpdateTask(activity, brand, model, 2));
                }
                return;
            }
        }
    }
}
