/*
 * Background half of the account form: creates the account or signs in with email and password,
 * stores the session and shows the main UI. A sign-up that returns no session waits for the
 * email confirmation, so only the notice is shown.
 */
package app.battle.data;

import android.widget.Button;
import android.widget.TextView;

import se.lorrara.thebattle.MainActivity;

public final class SignUpTask implements Runnable {
    public final MainActivity activity;
    public final boolean[] signUp;
    public final String email;
    public final String password;
    public final String name;
    public final Button button;
    public final TextView message;

    public SignUpTask(MainActivity activity, boolean[] signUp, String email, String password, String name,
                      Button button, TextView message) {
        this.activity = activity;
        this.signUp = signUp;
        this.email = email;
        this.password = password;
        this.name = name;
        this.button = button;
        this.message = message;
    }

    @Override
    public final void run() {
        final MainActivity act = this.activity;
        try {
            Session session;
            if (signUp[0]) {
                session = act.apiClient.signUp(email, password, name);
                if (session == null) {
                    act.runOnUiThread(new AccountResultTask(act, button, message, 0));
                    return;
                }
            } else {
                session = act.apiClient.signInWithPassword(email, password);
            }
            act.sessionStore.save(session);
            act.session = session;
            act.runOnUiThread(new UiUpdateTask(act, 3));
        } catch (Exception error) {
            act.runOnUiThread(new EnableAndShowErrorTask(button, message, error, 0));
        }
    }
}
