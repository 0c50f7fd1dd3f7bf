/*
 * Handles three kinds of taps chosen by mode, and each mode reads the data object as its own type.
 * Mode 0 builds a review dialog from a review JSON object, mode 1 switches to the tab named by a
 * String, and any other mode confirms removal of a RunningShoe. A payload of the wrong type for
 * its mode throws ClassCastException at the cast.
 */
package app.battle.data;

import se.lorrara.thebattle.MainActivity;

public final class DialogClickListener implements android.view.View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final Object data;

    public DialogClickListener(MainActivity activity, Object data, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.data = data;
    }

    @Override
    public final void onClick(android.view.View view) {
        final Object payload = data;
        final MainActivity host = activity;
        switch (mode) {
            case 0:
            {
                final android.widget.LinearLayout form = host.vertical(10);
                form.setPadding(host.dp(16), host.dp(8), host.dp(16), host.dp(8));
                // Valid route positions are gathered here as {latitude, longitude} objects. For
                // example, [12.5, 45.0] becomes latitude 45.0, longitude 12.5, while [200, 10] is
                // dropped because |200| > 180. A position with fewer than two entries, or with a
                // non-numeric entry (read as NaN), is skipped.
                org.json.JSONArray points = new org.json.JSONArray();
                final org.json.JSONObject review = (org.json.JSONObject) payload;
                org.json.JSONObject geo = review.optJSONObject("routeGeoJson");
                // Only LineString geometry is read. Any other type leaves the list empty, so the
                // fallback text is shown.
                if (geo != null && "LineString".equals(geo.optString("type"))) {
                    org.json.JSONArray coords = geo.optJSONArray("coordinates");
                    if (coords != null) {
                        for (int i = 0; i < coords.length(); ++i) {
                            // GeoJSON positions are [longitude, latitude]
                            org.json.JSONArray coord = coords.optJSONArray(i);
                            if (coord != null && coord.length() >= 2) {
                                double lng = coord.optDouble(0, Double.NaN);
                                double lat = coord.optDouble(1, Double.NaN);
                                if (Double.isFinite(lat) && Double.isFinite(lng) && Math.abs(lat) <= 90.0 && Math.abs(lng) <= 180.0) {
                                    try {
                                        points.put(new org.json.JSONObject().put("latitude", lat).put("longitude", lng));
                                    } catch (Exception e) {}
                                }
                            }
                        }
                    }
                }
                android.webkit.WebView mapReview = null;
                // At least two points are needed to draw a line, so a route with a single point
                // also gets the fallback text.
                if (points.length() > 1) {
                    mapReview = new android.webkit.WebView(host);
                    android.webkit.WebSettings settings = mapReview.getSettings();
                    settings.setJavaScriptEnabled(true);
                    settings.setDomStorageEnabled(true);
                    mapReview.setBackgroundColor(android.graphics.Color.rgb(20, 34, 56));
                    mapReview.loadUrl("file:///android_asset/battle_map.html");
                    form.addView(mapReview, new android.widget.LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, host.dp(260)));
                    // The points are passed 800 ms after loading starts, giving the page time to
                    // load first. The delay is fixed and not tied to a load callback.
                    mapReview.postDelayed(new SessionSyncTask(mapReview, points, 1), 800L);
                } else {
                    form.addView(host.body(MainActivity.muted, host.localize("Rutten kunde inte visas.", "The route could not be displayed.")));
                }
                org.json.JSONArray flags = review.optJSONArray("fairPlayFlags");
                if (flags != null) {
                    for (int i = 0; i < flags.length(); ++i) {
                        org.json.JSONObject flag = flags.optJSONObject(i);
                        if (flag != null) {
                            // Each flag shows its label, or its key when there is no label, or an
                            // empty string if neither exists.
                            form.addView(host.body(android.graphics.Color.rgb(255, 190, 70), "\u2022 " + flag.optString("label", flag.optString("key"))));
                        }
                    }
                }
                final android.widget.EditText commentInput = host.input(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, host.localize("Kommentar (valfri)", "Comment (optional)"));
                commentInput.setSingleLine(false);
                commentInput.setMinLines(2);
                form.addView(commentInput, MainActivity.widthParams());
                // The comment field is handed to ApproveReviewListener so its text is read when
                // Approve is tapped, not now. The title falls back to the localized review text
                // when userName is missing.
                final android.app.Dialog detailDialog = new android.app.AlertDialog.Builder(host).setTitle(review.optString("userName", host.localize("Granska runda", "Review run"))).setView(form).setNegativeButton(host.localize("Avbryt", "Cancel"), null).setPositiveButton(host.localize("Godk\u00e4nn och publicera", "Approve and publish"), new ApproveReviewListener(host, review, commentInput)).create();
                // mapReview is still null here when no map was built, and the dismiss listener
                // receives that null.
                detailDialog.setOnDismissListener(new ReviewDismissListener(mapReview));
                detailDialog.show();
                return;
            }
            case 1:
            {
                host.showTab((String) payload);
                return;
            }
            default:
            {
                // Removal happens only through RemoveShoeConfirmListener on the positive button;
                // Cancel just closes the dialog.
                new android.app.AlertDialog.Builder(host).setTitle(host.localize("Ta bort l\u00f6pskon?", "Remove running shoe?")).setMessage(((RunningShoe) payload).displayName()).setNegativeButton(host.localize("Avbryt", "Cancel"), null).setPositiveButton(host.localize("Ta bort", "Remove"), new RemoveShoeConfirmListener(host, (RunningShoe) payload)).show();
                return;
            }
        }
    }
}
