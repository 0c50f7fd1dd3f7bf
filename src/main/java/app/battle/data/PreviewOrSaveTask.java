/*
 * Two unrelated jobs chosen by kind. Kind 0, built with a MainActivity and RunSession, shows the
 * preview dialog for a finished run with its area and counts plus an optional shoe picker; Save
 * hands off to SaveRunClickListener, while Cancel or back re-enable the preview button. Kind 1,
 * built from a CompatHolder form, loads a session record through apiClient, stores it and sets it on the
 * activity, then redraws the main UI through DispatchTask or, on failure, re-enables the button
 * and shows the error. Fields are typed Object and cast back per kind, so each kind must come from
 * its own constructor.
 */
package app.battle.data;

import android.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

import util.ParcelUtils;

import se.lorrara.thebattle.MainActivity;

public final class PreviewOrSaveTask implements Runnable {
    /**
     * 0 for the preview dialog, 1 for the session load; any value other than 0 runs the load
     * branch.
     */
    public final int kind;
    /**
     * MainActivity for kind 0, CompatHolder form for kind 1.
     */
    public final Object context;
    public final String runId;
    public final String runName;
    /**
     * RunSession for kind 0, the Button to re-enable for kind 1.
     */
    public final Object target;
    /**
     * Stats JSONObject for kind 0, the TextView for error text in kind 1.
     */
    public final Object view;

    public PreviewOrSaveTask(CompatHolder form, String runId, String runName, Button button, TextView textView) {
        this.kind = 1;
        this.context = form;
        this.runId = runId;
        this.runName = runName;
        this.target = button;
        this.view = textView;
    }

    public PreviewOrSaveTask(MainActivity mainActivity, RunSession run, String runId, String runName, JSONObject stats) {
        this.kind = 0;
        this.context = mainActivity;
        this.target = run;
        this.runId = runId;
        this.runName = runName;
        this.view = stats;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Object view = this.view;
        Object target = this.target;
        Object context = this.context;
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) context;
                RunSession run = (RunSession) target;
                String runId = this.runId;
                String runName = this.runName;
                JSONObject stats = (JSONObject) view;
                String localize = mainActivity.localize("Erövrad yta: ", "Conquered area: ");
                StringBuilder sb = new StringBuilder();
                sb.append(localize);
                // optDouble yields NaN for a missing areaSqMeters and optInt yields 0 for missing
                // counts, so absent keys never throw; formatArea then just receives NaN.
                sb.append(ParcelUtils.formatArea(stats.optDouble("areaSqMeters")));
                sb.append("\n");
                sb.append(mainActivity.localize("Områden: ", "Areas: "));
                sb.append(stats.optInt("claimedCellsCount"));
                sb.append("\n");
                sb.append(mainActivity.localize("Erövrade från andra: ", "Captured from others: "));
                sb.append(stats.optInt("capturedCount"));
                sb.append("\n");
                sb.append(mainActivity.localize("Försvarade: ", "Defended: "));
                sb.append(stats.optInt("defendedCount"));
                String summary = sb.toString();
                LinearLayout verticalLayout = mainActivity.vertical(10);
                verticalLayout.setPadding(mainActivity.dp(22), mainActivity.dp(8), mainActivity.dp(22), 0);
                verticalLayout.addView(mainActivity.body(android.graphics.Color.WHITE, summary), MainActivity.widthParams());
                Spinner spinner = new Spinner(mainActivity);
                // Parallel lists: spinner position i maps to shoeIds.get(i), and position 0 is the
                // no-shoe entry with an empty id.
                ArrayList shoeNames = new ArrayList();
                ArrayList shoeIds = new ArrayList();
                shoeNames.add(mainActivity.localize("Ingen sko", "No shoe"));
                shoeIds.add("");
                Battle profile = mainActivity.profile;
                // Without a loaded profile only the no-shoe entry exists.
                if (profile != null) {
                    for (RunningShoe shoe : profile.runningShoes) {
                        shoeNames.add(shoe.displayName());
                        shoeIds.add(shoe.id);
                    }
                }
                spinner.setAdapter(new ArrayAdapter(mainActivity, android.R.layout.simple_spinner_dropdown_item, shoeNames));
                // The picker is only added when at least one real shoe exists; otherwise the
                // detached spinner keeps its first position, so saving sends the empty id.
                if (shoeIds.size() > 1) {
                    verticalLayout.addView(mainActivity.sectionTitle(mainActivity.localize("Löpsko (valfritt)", "Running shoe (optional)")));
                    verticalLayout.addView(spinner, MainActivity.widthParams());
                }
                // Save passes the spinner and shoeIds so the shoe is read at click time; Cancel
                // (ActionClickListener 2) and a back-cancel (EnableOnCancelListener) both
                // re-enable previewButton.
                new AlertDialog.Builder(mainActivity).setTitle(mainActivity.localize("Förhandsgranska rundan", "Preview run")).setView(verticalLayout).setNegativeButton(mainActivity.localize("Avbryt", "Cancel"), new ActionClickListener(mainActivity, 2)).setPositiveButton(mainActivity.localize("Spara Battle-runda", "Save Battle run"), new SaveRunClickListener(mainActivity, run, runId, runName, stats, shoeIds, spinner)).setOnCancelListener(new EnableOnCancelListener(mainActivity)).show();
                return;
            default:
                String idToken = this.runId;
                String nonce = this.runName;
                CompatHolder form = (CompatHolder) context;
                // The cast expects a form holder whose tail is a MainActivity.
                MainActivity activity = (MainActivity) form.tail;
                try {
                    // The record goes to sessionStore before becoming activity.session; only the
                    // UI redraw is posted with runOnUiThread, while loading, storing and
                    // assignment run on whichever thread runs this task.
                    Session record = activity.apiClient.signInWithGoogle(idToken, nonce);
                    activity.sessionStore.save(record);
                    activity.session = record;
                    activity.runOnUiThread(new DispatchTask(0, form));
                    return;
                } catch (Exception ex) {
                    activity.runOnUiThread(new EnableAndShowErrorTask((Button) target, (TextView) view, ex, 1));
                    return;
                }
        }
    }
}
