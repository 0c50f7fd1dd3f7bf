/*
 * Robolectric tests of the reviewer's Review tab and its fair-play approval dialog. Test players
 * claim runs on the shared GameServer, and fastRun's quick squares come out flagged for review.
 * reviewer adds a player's email to world.reviewers before launching and opening the tab.
 * recordBodies puts a local HTTP forwarder between the app and the server so a test can read the
 * request bodies; stopFront shuts it down after each test. The Recording shadow from
 * MapLeaderboardTest captures the scripts sent to the dialog's map WebView.
 */
package se.lorrara.thebattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.lorrara.thebattle.MapLeaderboardTest.arg;
import static se.lorrara.thebattle.TestSupport.launchSignedIn;
import static se.lorrara.thebattle.TestSupport.claim;
import static se.lorrara.thebattle.TestSupport.click;
import static se.lorrara.thebattle.TestSupport.find;
import static se.lorrara.thebattle.TestSupport.findOrNull;
import static se.lorrara.thebattle.TestSupport.texts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.battle.data.RunSession;
import app.battle.data.Session;
import app.battle.data.SessionSyncTask;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapLeaderboardTest.Recording.class)
public class FairPlayReviewTest {
    /**
     * Fetched afresh before each test; its reviewers set decides who may use the Review tab.
     */
    private GameServer world;
    /**
     * Set only by recordBodies, so it stays null in most tests, hence the null check on teardown.
     */
    private HttpServer front;

    @Before
    public void freshWorld() {
        world = TestSupport.server();
    }

    @After
    public void stopFront() {
        if (front != null) front.stop(0);
    }

    static Session player(String name) throws Exception {
        // A side of 0 means the player claims no cells.
        return MapLeaderboardTest.player(name, 0, 0, 0);
    }

    /** A reviewer, signed in on the Review tab. */
    MainActivity reviewer(String name) throws Exception {
        Session session = player(name);
        // The email must be registered as a reviewer before launch; a non-reviewer launched signed
        // in gets no Review tab.
        world.reviewers.add(session.email);
        MainActivity activity = launchSignedIn(session);
        click(activity, "✓\nReview");
        return activity;
    }

    /** 1.78 km around 64 cells in two minutes: flagged for a reviewer. */
    static RunSession fastRun(double lng) {
        // Callers shift lng by 0.01 (0.0001 and 0.0101), which is more than the 0.004 side, so two
        // fast runs never overlap.
        return TestSupport.squareRun(0.0001, lng, 0.004, 120);
    }

    /** Points the app at a front for the server that keeps every request body it passes on. */
    void recordBodies(List<String> bodies) throws Exception {
        // Port 0 makes the system pick a free port, which is read back when building the base URL.
        front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        front.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            bodies.add(new String(body, StandardCharsets.UTF_8));
            // The request is forwarded to the real server with the same path and query. Only the
            // method, the Authorization header and a non-empty body are copied across.
            HttpURLConnection call = (HttpURLConnection) new URL(world.baseUrl() + exchange.getRequestURI()).openConnection();
            call.setRequestMethod(exchange.getRequestMethod());
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth != null) call.setRequestProperty("Authorization", auth);
            if (body.length > 0) {
                call.setDoOutput(true);
                call.getOutputStream().write(body);
            }
            int code = call.getResponseCode();
            // HttpURLConnection throws from getInputStream for status 400 and above, so error
            // replies are read from the error stream and passed back with their code.
            byte[] reply = (code < 400 ? call.getInputStream() : call.getErrorStream()).readAllBytes();
            exchange.sendResponseHeaders(code, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        front.start();
        // The tests call this before launching the reviewer, so the app's requests go through the
        // forwarder.
        System.setProperty("thebattle.baseUrl", "http://127.0.0.1:" + front.getAddress().getPort());
    }

    /**
     * Depth-first search of the view tree that returns the first WebView found, or null. Views
     * that are not ViewGroups end the loop at once.
     */
    static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void reviewerSeesEachFlaggedRunAndRefreshReloads() throws Exception {
        claim(player("Olle Snabb"), fastRun(0.0001));
        MainActivity activity = reviewer("Rita");
        // The expected text for one flagged run, as texts joins the visible strings with line
        // breaks.
        String olle = "Olle Snabb\nTest run\n1.78 km  •  0:02  •  Fair play 35/100\n⚠ Implausible speed\nReview run\n";
        // The full text dump is passed as the failure message so a mismatch shows what was
        // actually on screen.
        assertTrue(texts(activity.root), texts(activity.root).contains("Review runs\n↻ Refresh\n" + olle + "⌖"));

        claim(player("Pia"), fastRun(0.0101));
        click(activity, "↻ Refresh");
        // After the refresh, Pia's newer run is listed right after Olle's.
        assertTrue(texts(activity.root).contains(olle + "Pia\nTest run\n"));
        assertEquals("Updated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void approvingSendsTheCommentPublishesTheRunAndClosingDestroysTheMap() throws Exception {
        Session olle = player("Olle Snabb");
        RunSession run = fastRun(0.0001);
        claim(olle, run);
        claim(player("Pia"), fastRun(0.0101));
        List<String> bodies = new CopyOnWriteArrayList<>();
        recordBodies(bodies);
        MainActivity activity = reviewer("Rita");
        click(activity, "Review run");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog title is the runner's name.
        assertEquals("Olle Snabb", shadowOf(dialog).getTitle().toString());
        View form = shadowOf(dialog).getView();
        assertEquals("• Implausible speed\n[Comment (optional)]\n", texts(form));
        WebView map = webView(form);
        // The main looper is advanced by 800 ms before the recorded scripts are read; the first
        // recorded call carries the route.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        List<String> calls = ((MapLeaderboardTest.Recording) Shadow.extract(map)).calls;
        JSONArray route = new JSONArray(arg(calls.get(0)));
        // Five points are sent, and point 2 matches the run's point 2 exactly, so the route keeps
        // order and coordinates unchanged.
        assertEquals(5, route.length());
        assertEquals(run.points.get(2).latitude, route.getJSONObject(2).getDouble("latitude"), 0);
        assertEquals(run.points.get(2).longitude, route.getJSONObject(2).getDouble("longitude"), 0);

        TestSupport.findHint(form, "Comment (optional)").setText("  Seen on video ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle(activity);
        assertTrue(shadowOf(map).wasDestroyCalled());
        // The review decision is the first recorded request body that contains "fair_play".
        JSONObject sent = new JSONObject(bodies.stream().filter(b -> b.contains("fair_play")).findFirst().get());
        assertEquals("approve", sent.getString("decision"));
        assertEquals("Seen on video", sent.getString("note"));
        assertEquals("The run has been approved and published on the map.", ShadowToast.getTextOfLatestToast());
        // Once approved, Olle's run leaves the list and Pia's becomes the first entry.
        assertTrue(texts(activity.root).contains("↻ Refresh\nPia\nTest run\n1.78 km  •  0:02  •  Fair play 35/100\n⚠ Implausible speed\nReview run\n⌖"));

        click(activity, "⌖\nMap");
        // Only the approved run is counted on the map: 1 player, 64 areas, 1 run, while Pia's run
        // is still pending.
        assertTrue(texts(activity.root).contains("1 players     64 areas     1 runs"));
    }

    @Test
    public void routeUnderTwoPointsIsNotDrawnAndEveryFlagIsShown() throws Exception {
        MainActivity activity = reviewer("Rita");
        // The review list is injected directly, without the server. The first coordinate pair is
        // well formed, while the other three are malformed (longitude beyond 180, a single value,
        // a non-number), which leaves fewer than two usable points.
        activity.pendingReviews = new JSONArray("[{battleRunId: 'r1', userName: 'Olle', title: 'Odd run',"
            + " fairPlayFlags: [{key: 'implausible_speed', label: 'Implausible speed'}, {key: 'gps_gap'}],"
            + " routeGeoJson: {type: 'LineString', coordinates: [[18.05, 59.3], [200, 59.3], [18.06], [18.07, 'x']]}}]");
        // Tapping the tab again renders the list from the injected array.
        click(activity, "✓\nReview");
        assertTrue(texts(activity.root).contains("⚠ Implausible speed\nReview run\n"));
        click(activity, "Review run");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View form = shadowOf(dialog).getView();
        // A flag without a label is shown by its key, and the unusable route is replaced by a
        // message with no WebView.
        assertEquals("The route could not be displayed.\n• Implausible speed\n• gps_gap\n[Comment (optional)]\n", texts(form));
        assertNull(webView(form));
        dialog.dismiss();
    }

    @Test
    public void othersAreRefusedAndOnlyARefusalTakesTheReviewTabAway() throws Exception {
        claim(player("Olle"), fastRun(0.0001));
        MainActivity other = launchSignedIn(player("Nils"));
        // A non-reviewer gets neither the tab nor any toast, so the refusal is silent.
        assertNull(findOrNull(other.root, "✓\nReview"));
        assertNull(ShadowToast.getTextOfLatestToast());

        MainActivity signedOut = reviewer("Rita");
        // SessionSyncTask is run synchronously on the activity's session before the refresh. The
        // refresh then shows the session-ended toast but keeps the Review tab.
        new SessionSyncTask(signedOut, signedOut.session, 0).run();
        click(signedOut, "↻ Refresh");
        assertEquals("Not signed in or the session has ended.", ShadowToast.getTextOfLatestToast());
        find(signedOut.root, "✓\nReview");

        MainActivity demoted = reviewer("Sven");
        // Clearing the reviewers makes the server refuse this reviewer; only that refusal removes
        // the tab and returns to Battlegrounds.
        world.reviewers.clear();
        click(demoted, "↻ Refresh");
        assertNull(findOrNull(demoted.root, "✓\nReview"));
        find(demoted.root, "Battlegrounds");
    }
}
