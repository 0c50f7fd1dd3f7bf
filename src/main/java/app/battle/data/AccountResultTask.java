/*
 * Shows the outcome of two operations, chosen by kind. Kind 0 re-enables a Button and puts an
 * account-created notice in a TextView. Any other kind treats primary as the server's save
 * response and secondary as the preview stats, and opens a dialog with captured, defended and area
 * figures that offers the leaderboard or closes. SaveRunTask posts it with kind 1.
 */
package app.battle.data;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

import util.ParcelUtils;

import se.lorrara.thebattle.MainActivity;

public final class AccountResultTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    /**
     * Button for kind 0, the save response JSONObject otherwise.
     */
    public final Object primary;
    /**
     * TextView for kind 0, the preview stats JSONObject otherwise.
     */
    public final Object secondary;

    public AccountResultTask(MainActivity mainActivity, Object primary, Object secondary, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Object primary = this.primary;
        Object secondary = this.secondary;
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                ((Button) primary).setEnabled(true);
                ((TextView) secondary).setText(this.activity.localize("Kontot är skapat. Bekräfta länken i din e-post och logga sedan in.", "Account created. Confirm the email link, then sign in."));
                return;
            default:
                JSONObject stats = (JSONObject) secondary;
                int previewCaptured = stats.optInt("capturedCount");
                JSONObject response = (JSONObject) primary;
                // Each count prefers the response and falls back to the stats: with response
                // {capturedCount: 3} and stats {capturedCount: 1, defendedCount: 2}, the dialog
                // shows 3 new areas and 2 defended.
                int captured = response.optInt("capturedCount", previewCaptured);
                int defended = response.optInt("defendedCount", stats.optInt("defendedCount"));
                JSONObject result = response.optJSONObject("result");
                // The area comes from result.capturedAreaSqMeters when a result object exists;
                // with no result, or a result lacking that key, stats.areaSqMeters is used.
                double area = result == null ? stats.optDouble("areaSqMeters") : result.optDouble("capturedAreaSqMeters", stats.optDouble("areaSqMeters"));
                String message = "🏁  " + mainActivity.localize("Rundan är sparad!", "Run saved!") + "\n\n" + captured + " " + mainActivity.localize("nya områden", "new areas") + "\n" + defended + " " + mainActivity.localize("försvarade", "defended") + "\n" + ParcelUtils.formatArea(area) + " " + mainActivity.localize("erövrad yta", "conquered area");
                new AlertDialog.Builder(mainActivity).setTitle("The Battle").setMessage(message).setPositiveButton(mainActivity.localize("Visa topplistan", "Show leaderboard"), new ActionClickListener(mainActivity, 3)).setNegativeButton(mainActivity.localize("Stäng", "Close"), new ActionClickListener(mainActivity, 4)).show();
                return;
        }
    }
}
