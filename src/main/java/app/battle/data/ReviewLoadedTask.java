/*
 * UI-thread follow-up of a successful review load. The review tab is added only when showMainUi
 * builds the tab bar, so the first enable rebuilds the main UI; later loads redraw the reviews page
 * when it is showing. The "Updated" toast follows when asked, as DataLoadTask mode 2 does.
 */
package app.battle.data;

import se.lorrara.thebattle.MainActivity;

public final class ReviewLoadedTask implements Runnable {
    public final MainActivity activity;
    public final boolean firstEnable;
    public final boolean toast;

    public ReviewLoadedTask(MainActivity activity, boolean firstEnable, boolean toast) {
        this.activity = activity;
        this.firstEnable = firstEnable;
        this.toast = toast;
    }

    @Override
    public final void run() {
        final MainActivity act = this.activity;
        if (firstEnable) {
            act.showMainUi(false);
        } else if ("reviews".equals(act.currentTab) && act.content != null) {
            act.showTab("reviews");
        }
        if (toast) {
            act.showToast(act.localize("Uppdaterat", "Updated"));
        }
    }
}
