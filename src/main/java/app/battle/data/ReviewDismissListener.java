/*
 * Destroys the review dialog's route map, if it has one, when the dialog goes away.
 */
package app.battle.data;

import android.content.DialogInterface;
import android.webkit.WebView;

public final class ReviewDismissListener implements DialogInterface.OnDismissListener {
    public final WebView map;

    public ReviewDismissListener(WebView map) {
        this.map = map;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        if (map != null) map.destroy();
    }
}
