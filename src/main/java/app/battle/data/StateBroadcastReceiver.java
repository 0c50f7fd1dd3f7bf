/*
 * Receives tracking updates: stores the state extra as the activity's trackingState JSON, toasts
 * any error extra, and refreshes the tracking views while the run tab is showing.
 */
package app.battle.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import se.lorrara.thebattle.MainActivity;

public final class StateBroadcastReceiver extends BroadcastReceiver {
    public final MainActivity activity;

    public StateBroadcastReceiver(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        MainActivity mainActivity = this.activity;
        try {
            // A missing or malformed state extra is ignored and the previous trackingState stays,
            // while the error toast and the refresh still run.
            mainActivity.trackingState = new JSONObject(intent.getStringExtra("state"));
        } catch (Exception ignored) {}
        String stringExtra = intent.getStringExtra("error");
        if (stringExtra != null) {
            mainActivity.showToast(stringExtra);
        }
        if ("run".equals(mainActivity.currentTab)) {
            mainActivity.updateTrackingViews();
        }
    }
}
