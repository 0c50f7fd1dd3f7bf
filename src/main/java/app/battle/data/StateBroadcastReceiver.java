/*
 * Receives tracking updates: stores the state extra, with the snapshot's points, as the activity's
 * trackingState JSON, toasts any error extra, and refreshes the tracking views while the run tab
 * is showing.
 */
package app.battle.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import se.lorrara.thebattle.MainActivity;
import se.lorrara.thebattle.RunTrackingService;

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
            JSONObject state = new JSONObject(intent.getStringExtra("state"));
            // The broadcast leaves out the points; the service's snapshot holds them up to its
            // last save.
            state.putOpt("points", RunTrackingService.loadSnapshot(context).optJSONArray("points"));
            mainActivity.trackingState = state;
        } catch (Exception ignored) {}
        String error = intent.getStringExtra("error");
        if (error != null) {
            mainActivity.showToast(error);
        }
        if ("run".equals(mainActivity.currentTab)) {
            mainActivity.updateTrackingViews();
        }
    }
}
