/*
 * Turns one tap into one of twenty app actions, chosen by the action code fixed at construction,
 * and carries each out on the MainActivity it holds. Most codes call straight into the activity:
 * switching tabs, saving settings, reloading data, sending tracking commands or opening web pages.
 * Codes 0 and 6 only ask for confirmation and hand the real work to ActionClickListener. Codes 4
 * and 7 start background work on the activity's executor. Every branch returns right after its
 * work, and any code outside 0–19 falls to the default branch.
 */
package app.battle.data;

import android.view.View;

import se.lorrara.thebattle.MainActivity;

public final class ViewActionClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public ViewActionClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        final MainActivity host = this.activity;
        // Codes are matched exactly, so an action of 20 or -1 opens the support page in the
        // default branch instead of failing.
        switch (action) {
            case 0:
            {
                // Nothing is deleted here: Cancel has a null listener and only closes the dialog,
                // and only the positive button passes control on to ActionClickListener with code
                // 0.
                new android.app.AlertDialog.Builder(host).setTitle(host.localize("Radera ditt konto?", "Delete your account?")).setMessage(host.localize("Kontot d\u00f6ljs direkt och raderas permanent efter Trailmarks 30 dagars \u00e5ngerperiod.", "The account is hidden immediately and permanently deleted after Trailmark's 30-day cancellation period.")).setNegativeButton(host.localize("Avbryt", "Cancel"), null).setPositiveButton(host.localize("Schemal\u00e4gg radering", "Schedule deletion"), new ActionClickListener(host, 0)).show();
                return;
            }
            case 1:
            {
                host.startActivity(new android.content.Intent("android.intent.action.VIEW", android.net.Uri.parse("https://runner-portal.example")));
                return;
            }
            case 2:
            {
                host.loadRuns(true);
                return;
            }
            case 3:
            {
                host.startTracking();
                return;
            }
            case 4:
            {
                // The session is read before it is cleared below so the background task can still
                // be handed the signed-out session. The stored session, the in-memory session and
                // the review state are all reset before the sign-in screen is shown.
                final Session signedOut = host.session;
                host.sessionStore.preferences.edit().remove("session").apply();
                host.session = null;
                host.reviewEnabled = false;
                host.pendingReviews = new org.json.JSONArray();
                // With no session there is nothing to hand on, so only the local reset happens.
                if (signedOut != null) {
                    host.backgroundExecutor.execute(new SessionSyncTask(host, signedOut, 0));
                }
                host.showSignIn();
                return;
            }
            case 5:
            {
                // Only the exact status "paused" sends "resume". Any other status, including a
                // missing one (optString yields an empty string), sends "pause".
                host.sendTrackingCommand("paused".equals(host.trackingState.optString("status")) ? "resume" : "pause");
                return;
            }
            case 6:
            {
                new android.app.AlertDialog.Builder(host).setTitle(host.localize("Avsluta rundan?", "Finish the run?")).setMessage(host.localize("GPS-inspelningen stoppas.", "GPS recording will stop.")).setNegativeButton(host.localize("Avbryt", "Cancel"), null).setPositiveButton(host.localize("Avsluta", "Finish"), new ActionClickListener(host, 1)).show();
                return;
            }
            case 7:
            {
                // The button is disabled before the work is queued so repeated taps cannot start a
                // second preview of the same run while UiUpdateTask step 1 is running.
                host.previewButton.setEnabled(false);
                host.backgroundExecutor.execute(new UiUpdateTask(host, 1));
                return;
            }
            case 8:
            {
                // The language is saved before the screen is rebuilt so the rebuilt views read the
                // new choice. Which screen is rebuilt depends only on whether a session exists;
                // code 9 does the same with "en".
                host.prefs.edit().putString("language", "sv").apply();
                if (host.session == null) {
                    host.showSignIn();
                } else {
                    host.showMainUi(true);
                }
                return;
            }
            case 9:
            {
                host.prefs.edit().putString("language", "en").apply();
                if (host.session == null) {
                    host.showSignIn();
                } else {
                    host.showMainUi(true);
                }
                return;
            }
            case 10:
            {
                host.loadProfile(true);
                host.loadRuns(false);
                return;
            }
            case 11:
            {
                final org.json.JSONArray points = host.trackingState.optJSONArray("points");
                if (points != null && points.length() > 0) {
                    // The last element is the most recent point; with 5 points, index 4 is used.
                    // Its latitude and longitude are written into the script call as Java's
                    // decimal text for each double.
                    org.json.JSONObject lastPoint = points.optJSONObject(points.length() - 1);
                    host.mapView.evaluateJavascript("setUser(" + lastPoint.optDouble("latitude") + "," + lastPoint.optDouble("longitude") + ",true)", null);
                } else {
                    host.showToast(host.localize("Starta GPS eller en runda f\u00f6r att visa din position.", "Start GPS or a run to show your position."));
                }
                return;
            }
            case 12:
            {
                // The filter is set before showTab so the map tab is built with it, and
                // UiUpdateTask step 0 later sends mapFilter to the map page. Codes 14 and 15 do
                // the same with "walking" and "running".
                host.mapFilter = "all";
                host.showTab("map");
                return;
            }
            case 13:
            {
                // Codes 13 and 16 differ only in the activity type they store.
                host.saveSetting("activityType", "walking");
                return;
            }
            case 14:
            {
                host.mapFilter = "walking";
                host.showTab("map");
                return;
            }
            case 15:
            {
                host.mapFilter = "running";
                host.showTab("map");
                return;
            }
            case 16:
            {
                host.saveSetting("activityType", "running");
                return;
            }
            case 17:
            {
                final android.widget.LinearLayout form = host.vertical(10);
                form.setPadding(host.dp(22), host.dp(8), host.dp(22), 0);
                final android.widget.EditText brandInput = host.input(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS, host.localize("M\u00e4rke, till exempel ASICS", "Brand, for example ASICS"));
                final android.widget.EditText modelInput = host.input(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS, host.localize("Modell, till exempel Novablast 5", "Model, for example Novablast 5"));
                form.addView(brandInput, MainActivity.widthParams());
                form.addView(modelInput, MainActivity.widthParams());
                final android.app.AlertDialog shoeDialog = new android.app.AlertDialog.Builder(host).setTitle(host.localize("L\u00e4gg till l\u00f6psko", "Add running shoe")).setView(form).setNegativeButton(host.localize("Avbryt", "Cancel"), null).setPositiveButton(host.localize("L\u00e4gg till", "Add"), null).create();
                // The positive button is wired in the show listener so the dialog can stay open on invalid input
                shoeDialog.setOnShowListener(new ShoeDialogShowListener(shoeDialog, brandInput, modelInput, host));
                shoeDialog.show();
                return;
            }
            case 18:
            {
                // Toggles between the two languages: when English is active it stores "sv",
                // otherwise "en".
                host.prefs.edit().putString("language", host.isEnglish() ? "sv" : "en").apply();
                host.showMainUi(false);
                return;
            }
            case 19:
            {
                // Code 1, code 19 and the default branch each open a fixed web page through an
                // ACTION_VIEW intent, so whichever app handles web addresses shows it.
                host.startActivity(new android.content.Intent("android.intent.action.VIEW", android.net.Uri.parse("https://runner-portal.example/privacy.html")));
                return;
            }
            default:
            {
                host.startActivity(new android.content.Intent("android.intent.action.VIEW", android.net.Uri.parse("https://runner-portal.example/battle-support.html")));
                return;
            }
        }
    }
}
