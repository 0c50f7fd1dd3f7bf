/*
 * Applies a success-or-failure outcome to the activity: on success it clears review mode and
 * pending reviews and moves off the reviews tab; on failure it toasts the error only if
 * reportError is set.
 */
package app.battle.data;

import org.json.JSONArray;

import se.lorrara.thebattle.MainActivity;

public final class ResetStateTask implements Runnable {
    public final MainActivity activity;
    public final boolean success;
    public final boolean reportError;
    public final Exception error;

    public ResetStateTask(MainActivity mainActivity, boolean success, boolean reportError, Exception exc) {
        this.activity = mainActivity;
        this.success = success;
        this.reportError = reportError;
        this.error = exc;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (this.success) {
            // Read before it is cleared, so the main UI is only redrawn when review mode was on.
            boolean wasReviewEnabled = this.activity.reviewEnabled;
            MainActivity mainActivity = this.activity;
            mainActivity.reviewEnabled = false;
            mainActivity.pendingReviews = new JSONArray();
            // Only the reviews tab is replaced by map; any other current tab is left as it is.
            if ("reviews".equals(this.activity.currentTab)) {
                this.activity.currentTab = "map";
            }
            if (wasReviewEnabled) {
                this.activity.showMainUi(false);
                return;
            }
            return;
        }
        // With reportError false a failure is dropped silently and error is never read, so it may
        // then be null.
        if (this.reportError) {
            this.activity.showToast(this.error.getMessage());
        }
    }
}
