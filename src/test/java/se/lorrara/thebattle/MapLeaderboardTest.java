/*
 * Robolectric tests of the Map tab and the Leaderboard. The Recording shadow replaces
 * WebView.evaluateJavascript so scripts are kept in a list instead of being run. pageLoaded clears
 * that list and fires onPageFinished by hand, then returns what the page was sent. arg decodes the
 * first argument of one such call. player creates accounts that claim square runs at chosen
 * coordinates and is shared with FairPlayReviewTest. The tests check the stats line, the scripts
 * sent, the filter buttons, refresh, My location, leaderboard order and the public-page link.
 */
package se.lorrara.thebattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.lorrara.thebattle.TestSupport.click;
import static se.lorrara.thebattle.TestSupport.find;
import static se.lorrara.thebattle.TestSupport.launchSignedIn;
import static se.lorrara.thebattle.TestSupport.texts;

import android.content.Intent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import app.battle.data.Battle;
import app.battle.data.Session;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;


@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapLeaderboardTest.Recording.class)
public class MapLeaderboardTest {
    /** Keeps every script a WebView is sent. */
    @Implements(WebView.class)
    public static class Recording extends ShadowWebView {
        /**
         * Scripts are kept in the order they were sent; the callback is never invoked.
         */
        final List<String> calls = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            calls.add(script);
        }
    }

    /** A player who holds the cells of a slow square run of side degrees (none for side 0). */
    static Session player(String name, double lat, double lng, double side) throws Exception {
        Session session = TestSupport.account(TestSupport.newEmail(), name);
        if (side > 0) TestSupport.claim(session, TestSupport.squareRun(lat, lng, side, 3600));
        return session;
    }

    /** Anna and Bo hold 16 cells each; Anna is signed in. */
    static MainActivity twoPlayers() throws Exception {
        player("Bo Ek", 59.3001, 18.0001, 0.002);
        return launchSignedIn(player("Anna Berg", 59.3101, 18.0101, 0.002));
    }

    /** The scripts the map page is sent once it has loaded. */
    static List<String> pageLoaded(MainActivity activity) {
        Recording map = Shadow.extract(activity.mapView);
        // Clearing first drops the scripts from the initial load, so only those sent for this
        // page-finish remain.
        map.calls.clear();
        map.getWebViewClient().onPageFinished(activity.mapView, "file:///android_asset/battle_map.html");
        return map.calls;
    }

    /** The string argument of a call such as setRoute("..."). */
    static String arg(String call) throws Exception {
        // Takes the text between the first '(' and the last character, wraps it in brackets and
        // parses it as a JSON array. For example, setActivityFilter("walking") becomes
        // ["walking"], which yields walking.
        return new JSONArray("[" + call.substring(call.indexOf('(') + 1, call.length() - 1) + "]").getString(0);
    }

    @Test
    public void mapShowsStatsAndSendsCellsFilterAndRouteToThePage() throws Exception {
        MainActivity activity = twoPlayers();
        // With 16 cells each, the two players give 32 areas from 2 runs.
        assertTrue(texts(activity.root).contains("2 players     32 areas     2 runs"));
        JSONArray points = new JSONArray("[{latitude: 59.31, longitude: 18.01, accuracy: 5}, {latitude: 59.32, longitude: 18.02}]");
        // Tracking points are injected so the page receives a route as its third script.
        activity.trackingState = new JSONObject().put("points", points);

        List<String> calls = pageLoaded(activity);
        // The scripts come in a fixed order: territories, then activity filter, then route.
        assertEquals(3, calls.size());
        JSONArray cells = new JSONArray(arg(calls.get(0)));
        assertEquals(32, cells.length());
        assertEquals("Bo Ek", cells.getJSONObject(0).getString("ownerName"));
        assertEquals("Anna Berg", cells.getJSONObject(31).getString("ownerName"));
        // 59.312 lies inside Anna's square, which runs from 59.3101 to 59.3121.
        assertEquals(59.312, cells.getJSONObject(31).getDouble("maxLat"), 1e-9);
        assertEquals("setActivityFilter(\"all\")", calls.get(1));
        assertEquals(points.toString(), arg(calls.get(2)));
    }

    @Test
    public void filterButtonHighlightsTheChoiceAndFiltersThePage() throws Exception {
        MainActivity activity = twoPlayers();
        click(activity, "Walking");
        assertEquals(1f, find(activity.root, "Walking").getAlpha(), 0);
        // Unselected filter buttons are dimmed to 0.58 opacity.
        assertEquals(0.58f, find(activity.root, "Both").getAlpha(), 0.001);
        assertEquals(0.58f, find(activity.root, "Running").getAlpha(), 0.001);
        List<String> calls = pageLoaded(activity);
        // Even after a filter tap, the territories go first on page load and the chosen filter
        // follows.
        assertTrue(calls.get(0).startsWith("setTerritories("));
        assertEquals("setActivityFilter(\"walking\")", calls.get(1));
    }

    @Test
    public void refreshReloadsTheProfileAndSaysUpdated() throws Exception {
        MainActivity activity = twoPlayers();
        // Cia is created after launch, so she appears only once Refresh reloads the profile.
        player("Cia", 59.3201, 18.0201, 0.002);
        click(activity, "↻ Refresh");
        assertTrue(texts(activity.root).contains("3 players     48 areas     3 runs"));
        assertEquals("Updated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myLocationCentresOnTheLastTrackedPointOrAsksForGps() throws Exception {
        MainActivity activity = twoPlayers();
        click(activity, "⌖ My location");
        // With no tracking state there is no position, so only a toast is shown.
        assertEquals("Start GPS or a run to show your position.", ShadowToast.getTextOfLatestToast());

        activity.trackingState = new JSONObject("{points: [{latitude: 59.31, longitude: 18.01}, {latitude: 59.5, longitude: 18.25}]}");
        click(activity, "⌖ My location");
        Recording map = Shadow.extract(activity.mapView);
        // The last script centres on the last tracked point, not the first.
        assertEquals("setUser(59.5,18.25,true)", map.calls.get(map.calls.size() - 1));
    }

    @Test
    public void leaderboardRanksByAreaWithMedalsAndFirstNamesAndOpensThePublicPage() throws Exception {
        // Eva holds the most cells but, far north, the least area; Cia and Bo tie on area.
        player("Eva Norr", 80.0001, 20.0001, 0.003);
        player("Cia Lund", 60.0001, 10.0101, 0.002);
        player("Bo Ek", 60.0001, 10.0001, 0.002);
        MainActivity activity = launchSignedIn(player("Dag Ny", 0.0001, 0.0001, 0.002));
        click(activity, "🏆\nLeaderboard");
        String page = texts(activity.root);
        // Area, not cell count, decides rank. The same 0.002 square covers 49569 m² at the equator
        // and 24784 m² at 60°, about half. Eva's 36 cells at 80° cover only 19364 m². Bo and Cia
        // tie on cells and area and are ordered by name. Fourth place shows its number instead of
        // a medal, and only first names are shown.
        assertTrue(page, page.contains("Leaderboard\n🥇\nDag\n16 cells\n49569 m²\n🥈\nBo\n16 cells\n24784 m²\n"
            + "🥉\nCia\n16 cells\n24784 m²\n4\nEva\n36 cells\n19364 m²\nOpen public page\n"));

        click(activity, "Open public page");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The button opens the public page in the browser.
        assertEquals("https://runner-portal.example", intent.getDataString());
    }

    @Test
    public void equalAreasRankByCellsThenNameAndNoCellsMeansNoLeaderboard() throws Exception {
        MainActivity activity = launchSignedIn(player("Nils", 0, 0, 0));
        click(activity, "🏆\nLeaderboard");
        // A player with no cells sees the empty-leaderboard text.
        find(activity.root, "No leaderboard yet");

        // The profile is replaced directly. With all three areas equal, the 3-cell owners rank
        // above Adam's 2 cells, and the tie between them is settled by name.
        activity.profile = new Battle(new JSONObject("{overview: {owners: ["
            + "{ownerName: 'cecilia', claimedCells: 3, ownedAreaSqMeters: 900},"
            + "{ownerName: 'Bertil', claimedCells: 3, ownedAreaSqMeters: 900},"
            + "{ownerName: 'Adam', claimedCells: 2, ownedAreaSqMeters: 900}]}}"));
        click(activity, "🏆\nLeaderboard");
        assertTrue(texts(activity.root).contains("🥇\nBertil\n3 cells\n900 m²\n🥈\ncecilia\n3 cells\n900 m²\n🥉\nAdam\n"));
    }
}
