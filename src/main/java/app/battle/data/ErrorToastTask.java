/*
 * Shows an exception's message as a toast on the activity, gated by the force flag and by whether
 * a profile is loaded.
 */
package app.battle.data;

import se.lorrara.thebattle.MainActivity;

public final class ErrorToastTask implements Runnable {
    public final MainActivity activity;
    public final boolean force;
    public final Exception error;

    /**
     * Passing force as true shows the message even once a profile exists; the message text itself
     * may be null.
     */
    public ErrorToastTask(MainActivity mainActivity, boolean force, Exception exc) {
        this.activity = mainActivity;
        this.force = force;
        this.error = exc;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Without force, the toast is only shown while no profile is loaded
        if (this.force || this.activity.profile == null) {
            this.activity.showToast(this.error.getMessage());
        }
    }
}
