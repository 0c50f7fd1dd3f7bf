package se.lorrara.thebattle;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.battle.data.GeoPoint;
import app.battle.data.RunSession;
import app.battle.data.Session;
import app.net.BattleApiClient;
import auth.SessionStore;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.AndroidKeyStoreProvider;
import standin.GameServer;

/** Starts the stand-ins, launches the app and drives its screens for the tests. */
final class TestSupport {
    static final String PASSWORD = "secret-password";
    private static GameServer server;
    /**
     * The application the current server was started for. A different application means a new
     * test, so the old server is stopped and a new one started.
     */
    private static Object serverApplication;

    private TestSupport() {}

    /** The stand-in server, started anew for each test (each has its own application). */
    static synchronized GameServer server() {
        // Compared by identity, since Robolectric gives each test its own application object.
        if (serverApplication != RuntimeEnvironment.getApplication()) {
            if (server != null) server.stop();
            server = GameServer.start();
            serverApplication = RuntimeEnvironment.getApplication();
            // Set before any launch, so code that reads this property at start sees this test's
            // server.
            System.setProperty("thebattle.baseUrl", server.baseUrl());
            AndroidKeyStoreProvider.register();
        }
        return server;
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static String newEmail() {
        return "runner-" + UUID.randomUUID().toString().substring(0, 8) + "@example.org";
    }

    static void chooseEnglish() {
        // commit() writes synchronously, so the language is stored before the activity reads its
        // preferences.
        context().getSharedPreferences("thebattle.preferences", Context.MODE_PRIVATE)
            .edit().putString("language", "en").commit();
    }

    static MainActivity launch() {
        server();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(activity);
        return activity;
    }

    /** The app launched in English with no one signed in: the sign-in screen. */
    static MainActivity signInScreen() {
        chooseEnglish();
        return launch();
    }

    /** An account made at the server, signed in, its session stored, and the app launched on it. */
    static MainActivity launchSignedIn(Session session) throws Exception {
        server();
        chooseEnglish();
        // The session is saved before launch, so the activity starts on it.
        new SessionStore(context()).save(session);
        return launch();
    }

    static Session account(String email, String name) throws Exception {
        server();
        BattleApiClient client = new BattleApiClient(2);
        client.signUp(email, PASSWORD, name);
        return client.signInWithPassword(email, PASSWORD);
    }

    /** Runs the background executor and the main looper until neither has work left. */
    static void settle(MainActivity activity) {
        // This runs a fixed eight rounds rather than looping until idle. Each round waits on an
        // empty executor task and then runs the main looper, so work that hands off between the
        // two is followed through at most eight hand-offs.
        for (int i = 0; i < 8; i++) {
            try {
                if (!activity.backgroundExecutor.isShutdown()) {
                    // Waiting on the empty task gives work queued ahead of it time to run. A wait
                    // over 30 s or a failed task becomes a test failure.
                    activity.backgroundExecutor.submit(() -> { }).get(30, TimeUnit.SECONDS);
                }
            } catch (Exception error) {
                throw new AssertionError(error);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static View root(MainActivity activity) {
        return activity.root;
    }

    /** The shown view whose text is exactly text, searched depth first. */
    static <T extends View> T find(View view, String text) {
        T found = findOrNull(view, text);
        if (found == null) throw new AssertionError("No view shows \"" + text + "\" in:\n" + texts(view));
        return found;
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T findOrNull(View view, String text) {
        // The cast is unchecked, so a caller expecting the wrong View type gets a
        // ClassCastException at its own call site.
        return (T) first(view, shown -> text.equals(shown.getText().toString()));
    }

    /** The first shown TextView under view, depth first, that matches. */
    private static TextView first(View view, Predicate<TextView> match) {
        // A hidden or gone view hides its whole subtree, so no text inside it is ever found.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && match.test((TextView) view)) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = first(group.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Every shown text under view, one a line. */
    static String texts(View view) {
        StringBuilder builder = new StringBuilder();
        collect(view, builder);
        return builder.toString();
    }

    private static void collect(View view, StringBuilder builder) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // Empty text falls back to the hint in brackets, such as [hint]. A view with neither
            // adds nothing.
            if (text.length() > 0) builder.append(text).append('\n');
            else if (hint != null) builder.append('[').append(hint).append("]\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), builder);
        }
    }

    /** The form's red message line. */
    static TextView redLine(View v) {
        return first(v, shown -> shown.getCurrentTextColor() == 0xFFFF5050);
    }

    static void click(MainActivity activity, String text) {
        find(root(activity), text).performClick();
        settle(activity);
    }

    static void type(MainActivity activity, String hint, String value) {
        TextView field = findHint(root(activity), hint);
        if (field == null) throw new AssertionError("No field " + hint);
        field.setText(value);
    }

    static TextView findHint(View view, String hint) {
        return first(view, shown -> shown.getHint() != null && hint.equals(shown.getHint().toString()));
    }

    /** A run around a square of side degrees, south-west corner at lat/lng, taking seconds. */
    static RunSession squareRun(double lat, double lng, double side, int seconds) {
        double[][] corners = {{lat, lng}, {lat, lng + side}, {lat + side, lng + side}, {lat + side, lng}, {lat, lng}};
        ArrayList<GeoPoint> points = new ArrayList<>();
        double start = 1_700_000_000;
        for (int i = 0; i < corners.length; i++) {
            points.add(new GeoPoint(corners[i][0], corners[i][1], 5, 0, Double.NaN, Double.NaN,
                start + seconds * i / (corners.length - 1.0)));
        }
        // Example: side 0.001 at lat 60 gives 4 × 0.001 × 111320 × 0.5 ≈ 222.6 m.
        double meters = 4 * side * 111_320 * Math.cos(Math.toRadians(lat));
        return new RunSession(UUID.randomUUID().toString(), "2026-12-16T10:00:00Z", "2026-12-16T10:30:00Z",
            points, meters, seconds);
    }

    /** Claims the run for the session's player through the app's client. */
    static JSONObject claim(Session session, RunSession run) throws Exception {
        BattleApiClient client = new BattleApiClient(2);
        // The run is first attached to a new private session for the player, and the claim then
        // names that session's id.
        String sessionId = client.createPrivateSession(run, session.userId, "Test run", session.accessToken);
        return client.claimRun(run, sessionId, "Test run", null, session.accessToken);
    }
}
