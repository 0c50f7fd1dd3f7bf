/*
 * The map page's WebViewClient: once the page has loaded, the map data is pushed in
 * (UiUpdateTask step 0).
 */
package app.battle.data;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import se.lorrara.thebattle.MainActivity;

public final class MapWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public MapWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        new UiUpdateTask(activity, 0).run();
    }
}
