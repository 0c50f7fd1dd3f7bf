/*
 * Validates the account form. When the input passes, it disables the submit button and hands the
 * email, password and extra field to SignUpTask on the background executor. The shared flag
 * decides whether the extra field is required.
 */
package app.battle.data;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import se.lorrara.thebattle.MainActivity;

public final class SignUpClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText emailField;
    public final EditText passwordField;
    public final EditText extraField;
    public final boolean[] signUpFlag;
    public final TextView statusText;
    public final Button submitButton;

    public SignUpClickListener(MainActivity activity, EditText emailField, EditText passwordField, EditText extraField,
                              boolean[] signUpFlag, TextView statusText, Button submitButton) {
        this.activity = activity;
        this.emailField = emailField;
        this.passwordField = passwordField;
        this.extraField = extraField;
        this.signUpFlag = signUpFlag;
        this.statusText = statusText;
        this.submitButton = submitButton;
    }

    @Override
    public final void onClick(View view) {
        final MainActivity act = this.activity;
        final String email = this.emailField.getText().toString().trim();
        // Unlike the email and extra fields, the password is not trimmed, so spaces count toward
        // its length.
        final String password = this.passwordField.getText().toString();
        final String extra = this.extraField.getText().toString().trim();
        // The checks are: email non-empty, password at least 8 characters ("abcdefg", with 7,
        // fails), and the extra field non-empty only when signUpFlag[0] is set. On failure the
        // button stays enabled.
        if (email.isEmpty() || password.length() < 8 || (this.signUpFlag[0] && extra.isEmpty())) {
            this.statusText.setText(act.localize("Kontrollera alla f\u00e4lt.", "Check all fields."));
            return;
        }
        final Button btn = this.submitButton;
        // Disabling the button before queuing prevents a second submit while SignUpTask runs, and
        // clearing the status text removes any earlier error.
        btn.setEnabled(false);
        this.statusText.setText("");
        act.backgroundExecutor.execute(new SignUpTask(act, this.signUpFlag, email, password, extra, btn, this.statusText));
    }
}
