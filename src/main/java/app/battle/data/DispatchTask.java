/*
 * Runs one of several unrelated follow-up actions on target, chosen by kind and cast to the type
 * that kind expects, so kind and target must match.
 */
package app.battle.data;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import app.model.RunState;

import se.lorrara.thebattle.MainActivity;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Object target = this.target;
        switch (this.kind) {
            case 0:
                // Kind 0 is posted by PreviewOrSaveTask after a session load succeeds, redrawing
                // the main UI.
                CompatHolder form = (CompatHolder) target;
                ((MainActivity) form.tail).showMainUi(true);
                return;
            case 1:
                ((SignInHubActivity) target).invalidateOptionsMenu();
                return;
            case 2:
                androidx.activity.ComponentActivity.invalidateMenu((androidx.activity.ComponentActivity) target);
                return;
            default:
                ((RunState) target).getClass();
                return;
        }
    }
}
