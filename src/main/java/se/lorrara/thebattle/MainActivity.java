/*
 * Builds the app's whole interface in code and switches between three screens: a language picker,
 * a sign-in form and a tabbed main view. onCreate restores an AES-GCM encrypted session and the
 * run tracker's saved snapshot, then picks the screen from the stored language and the session.
 * showTab rebuilds the current page from shared fields: session, profile, pendingReviews,
 * trackingState and the loading flags. Tasks on the single-thread backgroundExecutor and the
 * run-state broadcast receiver update those fields. The click listener and task objects get this
 * activity and call back into its public methods. The receiver is registered in onStart and
 * unregistered in onStop.
 */
package se.lorrara.thebattle;

import app.net.BattleApiClient;

import app.battle.data.ViewActionClickListener;
import app.battle.data.AuthFormClickListener;
import app.battle.data.SignUpClickListener;
import app.battle.data.Battle;
import app.battle.data.DataLoadTask;
import app.battle.data.SignInClickListener;
import app.battle.data.DialogClickListener;
import app.battle.data.CellOwner;
import app.battle.data.MapWebViewClient;
import app.battle.data.RunningShoe;
import app.battle.data.Session;
import app.battle.data.SettingUpdateTask;
import app.battle.data.SquareColorDrawable;
import app.battle.data.StateBroadcastReceiver;
import app.battle.data.UiUpdateTask;
import app.battle.data.ValueClickListener;

import util.StringConcat;

import auth.SessionStore;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import util.ParcelUtils;

import compat.CallingPackage;

import permission.PermissionHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Request code passed with the location request in startTracking and matched in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_LOCATION = 100;
    /**
     * Request code for the notification request; onRequestPermissionsResult only branches on
     * PERMISSION_LOCATION, so a result with this code causes no action there.
     */
    private static final int PERMISSION_NOTIFICATIONS = 101;

    /**
     * Shared palette: accent fills the start button, card is the background of stat cards and of
     * even leaderboard and review rows, muted colours secondary text and input hints.
     */
    public static final int accentColor = Color.rgb(46, 214, 95);
    public static final int card = Color.rgb(28, 28, 30);
    public static final int muted = Color.rgb(165, 165, 170);

    /**
     * Runs one background task at a time, in the order submitted, so profile loads, run loads and
     * setting updates never overlap. onDestroy shuts it down, after which execute rejects new
     * tasks.
     */
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * apiClient is the client requireSession uses to refresh an expiring session; sessionClient is
     * built with the activity as its argument.
     */
    public BattleApiClient apiClient;
    public BattleApiClient sessionClient;
    /**
     * Owns the preferences that hold the encrypted "session" entry and supplies the AES key;
     * onCreate reads from it and requireSession saves refreshed sessions through it.
     */
    public SessionStore sessionStore;
    public SharedPreferences prefs;
    public FrameLayout root;
    public LinearLayout content;
    public LinearLayout tabBar;
    /**
     * Null means signed out. onStart and loadRuns check it, and requireSession replaces it with a
     * refreshed copy.
     */
    public Session session;
    /**
     * Null until a profile load fills it; pages then show loading text or defaults instead of
     * profile values.
     */
    public Battle profile;
    /**
     * Gates both the review tab button in showMainUi and the reviews branch of showTab; while
     * false, showTab("reviews") falls through to the account page. The tab bar only picks up a
     * change when showMainUi runs again.
     */
    public boolean reviewEnabled;
    /**
     * While true, loadRuns does nothing and the reviews page shows its loading text, so the load
     * that set it has to clear it before runs can be fetched again.
     */
    public boolean runsLoading;
    /**
     * Keeps onStart from registering the receiver twice and onStop from unregistering it when it
     * is not registered.
     */
    public boolean receiverRegistered;
    /**
     * Snapshot of the tracking service; updateTrackingViews reads distanceMeters, elapsedSeconds,
     * status and points from it.
     */
    public JSONObject trackingState = new JSONObject();
    /**
     * These views are reassigned every time the run page is built. distanceView stays null until
     * the first build, and updateTrackingViews checks for that before touching any of them.
     */
    public TextView distanceView;
    public TextView timeView;
    public TextView paceView;
    public TextView messageView;
    public Button startButton;
    public Button pauseButton;
    public Button finishButton;
    public Button previewButton;
    /**
     * Stored even before the main UI exists, so showMainUi opens the last chosen tab; the first
     * launch starts on the map.
     */
    public String currentTab = "map";
    /**
     * One of "all", "walking" or "running"; the map page compares against these to highlight the
     * active filter button.
     */
    public String mapFilter = "all";
    /**
     * A new WebView is made each time the map page is built, destroying the one held here before;
     * onDestroy destroys the last.
     */
    public WebView mapView;
    /**
     * Run objects shown on the reviews page; an empty array makes the page show "No runs awaiting
     * review".
     */
    public JSONArray pendingReviews = new JSONArray();
    public final StateBroadcastReceiver runStateReceiver = new StateBroadcastReceiver(this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiClient = new BattleApiClient(2);
        sessionClient = new BattleApiClient(this);
        sessionStore = new SessionStore(this);
        // App settings such as "language"; they are kept apart from the session store's
        // preferences.
        prefs = getSharedPreferences("thebattle.preferences", MODE_PRIVATE);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.rgb(16, 16, 16));
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);

        // Restore the encrypted session; a broken entry is dropped
        SharedPreferences storedPrefs = sessionStore.preferences;
        Session storedSession = null;
        try {
            String stored = storedPrefs.getString("session", null);
            if (stored != null) {
                // The stored value is a JSON envelope with a Base64 "iv" and Base64 "data" holding
                // the ciphertext.
                JSONObject envelope = new JSONObject(stored);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // GCM with a 128-bit tag. doFinal checks the tag, so altered data or a different
                // key throws, and the catch below drops the entry.
                cipher.init(Cipher.DECRYPT_MODE, SessionStore.secretKey(),
                    new GCMParameterSpec(128, Base64.decode(envelope.getString("iv"), Base64.NO_WRAP)));
                String json = new String(cipher.doFinal(Base64.decode(envelope.getString("data"), Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
                JSONObject values = new JSONObject(json);
                // accessToken, refreshToken, expiresAtMs and userId are required, and
                // getString/getLong throw when one is missing; email is optional and becomes an
                // empty string when absent.
                storedSession = new Session(values.getString("accessToken"), values.getString("refreshToken"),
                    values.getLong("expiresAtMs"), values.getString("userId"), values.optString("email"));
            }
        } catch (Exception error) {
            // Any failure in the steps above (bad JSON, bad Base64, key or tag error) deletes the
            // entry. session stays null, so the sign-in screen appears.
            storedPrefs.edit().remove("session").apply();
        }
        session = storedSession;
        // Taken from the tracking service's saved state, so the run page shows a run that is still
        // recording after the activity is recreated.
        trackingState = RunTrackingService.loadSnapshot(this);

        // The language choice comes before everything else: until the "language" key exists this
        // screen is shown even when a session was restored. Its text is fixed English because
        // isEnglish would default to Swedish here.
        if (!prefs.contains("language")) {
            root.removeAllViews();
            LinearLayout box = vertical(24);
            box.setGravity(Gravity.CENTER);
            box.setPadding(dp(32), dp(40), dp(32), dp(40));
            box.addView(heading("◎", 56));
            box.addView(heading("Choose your language", 34));
            box.addView(body(muted,
                "Which language would you like to use in The Battle?"));
            Button swedish = filledButton(Color.rgb(249, 115, 22), "Swedish");
            Button english = filledButton(Color.rgb(37, 99, 235), "English");
            // Each button gets a ViewActionClickListener with its own code; the listener object
            // carries out the choice.
            swedish.setOnClickListener(new ViewActionClickListener(this, 8));
            english.setOnClickListener(new ViewActionClickListener(this, 9));
            box.addView(swedish, widthParams());
            box.addView(english, widthParams());
            root.addView(box, fillParams());
        } else if (session == null) {
            showSignIn();
        } else {
            // The true argument makes showMainUi also start the profile and runs loads.
            showMainUi(true);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running task and drops queued ones, so work still in flight
        // when the activity goes away is abandoned.
        backgroundExecutor.shutdownNow();
        if (mapView != null) mapView.destroy();
    }

    @Override
    public final void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, which is ACCESS_FINE_LOCATION because startTracking
        // lists it first. Granting only approximate location therefore ends in the toast below.
        if (
            requestCode == PERMISSION_LOCATION &&
            grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            // startTracking checks the permission again, then asks for notifications on newer
            // releases and starts the service.
            startTracking();
        } else if (requestCode == PERMISSION_LOCATION) {
            showToast(localize("Platsbehörighet krävs för Battle-rundor.", "Location permission is required for Battle runs."));
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (!receiverRegistered) {
            // Only broadcasts with this action reach runStateReceiver, which feeds tracking
            // updates back to the activity.
            IntentFilter filter = new IntentFilter("se.lorrara.thebattle.RUN_STATE");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From Android 13 the not-exported flag stops other apps from delivering to this
                // receiver.
                registerReceiver(
                    runStateReceiver,
                    filter,
                    null,
                    null,
                    Context.RECEIVER_NOT_EXPORTED
                );
            } else {
                // Older releases protect the receiver with a package-private permission
                String permission = getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
                int myPid = android.os.Process.myPid();
                int myUid = android.os.Process.myUid();
                String packageName = getPackageName();
                // The block below sets grant: 0 when the permission is granted and its app-op is
                // allowed or it has none, -2 when the app-op is not allowed, and it stays -1
                // (PackageManager.PERMISSION_DENIED) when the permission check fails.
                int permissionResult = checkPermission(permission, myPid, myUid);
                int grant = -1;
                // Labelled so that a uid with no packages can leave early with grant still -1.
                check: {
                    if (permissionResult != PackageManager.PERMISSION_DENIED) {
                        String op = AppOpsManager.permissionToOp(permission);
                        if (op != null) {
                            if (packageName == null) {
                                String[] packages = getPackageManager().getPackagesForUid(myUid);
                                if (packages == null || packages.length <= 0) {
                                    break check;
                                }
                                packageName = packages[0];
                            }
                            int currentUid = android.os.Process.myUid();
                            String currentPackage = getPackageName();
                            int mode;
                            // For this same uid and package on Q and later, the op is checked for
                            // the Binder calling uid and, if that is allowed, again for this uid
                            // with CallingPackage.get. A missing AppOpsManager counts as not
                            // allowed. Other cases note a proxy op for the package.
                            if (currentUid == myUid && Objects.equals(currentPackage, packageName)) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    AppOpsManager appOps = getSystemService(AppOpsManager.class);
                                    int callingUid = Binder.getCallingUid();
                                    if (appOps == null) {
                                        mode = AppOpsManager.MODE_IGNORED;
                                    } else {
                                        mode = appOps.checkOpNoThrow(op, callingUid, packageName);
                                    }
                                    if (mode == AppOpsManager.MODE_ALLOWED) {
                                        String opPackage = CallingPackage.get(this);
                                        if (appOps == null) {
                                            mode = AppOpsManager.MODE_IGNORED;
                                        } else {
                                            mode = appOps.checkOpNoThrow(op, myUid, opPackage);
                                        }
                                    }
                                } else {
                                    mode = getSystemService(AppOpsManager.class).noteProxyOpNoThrow(op, packageName);
                                }
                            } else {
                                mode = getSystemService(AppOpsManager.class).noteProxyOpNoThrow(op, packageName);
                            }
                            // Only MODE_ALLOWED (0) is a grant; every other mode becomes -2.
                            grant = mode != AppOpsManager.MODE_ALLOWED ? -2 : 0;
                        } else {
                            grant = 0;
                        }
                    }
                }
                // A denial throws from onStart and stops the activity, so the manifest must
                // declare this permission for the app.
                if (grant != 0) {
                    throw new RuntimeException(StringConcat.concat("Permission ", permission,
                        " is required by your application to receive broadcasts, please add it to your manifest"));
                }
                // With the permission attached, only senders holding it can deliver broadcasts to
                // the receiver.
                registerReceiver(runStateReceiver, filter, permission, null);
            }
            receiverRegistered = true;
        }
        // Runs are reloaded each time the activity becomes visible, but only once signed in and
        // after showMainUi has created content.
        if (session != null && content != null) loadRuns(false);
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (receiverRegistered) {
            // Paired with onStart so the receiver is registered only while the activity is
            // started.
            unregisterReceiver(runStateReceiver);
            receiverRegistered = false;
        }
    }

    public final boolean isEnglish() {
        // A missing key counts as Swedish, so every localize call returns the Swedish text until
        // English is chosen.
        return "en".equals(prefs.getString("language", "sv"));
    }

    public final String localize(String swedish, String english) {
        return isEnglish() ? english : swedish;
    }

    /**
     * Expects an ISO-8601 instant and formats it as day number, short month name and 24-hour time
     * in the device's time zone, in the chosen language. A null or unparsable value makes
     * Instant.parse throw, and the catch returns the title without a time.
     */
    public final String runTitle(String startedAt) {
        try {
            return localize("Battle-runda ", "Battle run ") + DateTimeFormatter.ofPattern("d MMM HH:mm",
                    isEnglish() ? Locale.ENGLISH : new Locale("sv", "SE"))
                .withZone(ZoneId.systemDefault()).format(Instant.parse(startedAt));
        } catch (Exception error) {
            return localize("Battle-runda", "Battle run");
        }
    }

    public final void showSignIn() {
        root.removeAllViews();
        ScrollView scroll = new ScrollView(this);
        LinearLayout box = vertical(18);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(dp(24), dp(50), dp(24), dp(30));
        box.addView(heading("◈", 70));
        box.addView(heading("THE BATTLE", 38));
        box.addView(body(muted, localize(
            "Spring. Erövra. Försvara.", "Run. Conquer. Defend."
        )));

        Button google = secondaryButton(localize(
            "G   Fortsätt med Google", "G   Continue with Google"
        ));
        box.addView(google, widthParams());
        TextView divider = body(muted, localize(
            "────────  eller  ────────", "────────  or  ────────"
        ));
        divider.setGravity(Gravity.CENTER);
        box.addView(divider, widthParams());

        LinearLayout modeRow = horizontal(8);
        Button signInMode = secondaryButton(localize("Logga in", "Sign in"));
        Button signUpMode = secondaryButton(localize("Skapa konto", "Create account"));
        modeRow.addView(signInMode, weightedParams());
        modeRow.addView(signUpMode, weightedParams());
        box.addView(modeRow, widthParams());

        // Hidden until sign-up mode is chosen; the mode listeners get it so they can show or hide
        // it.
        EditText nameInput = input(InputType.TYPE_CLASS_TEXT, localize("Namn", "Name"));
        nameInput.setVisibility(View.GONE);
        EditText email = input(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, localize("E-post", "Email"));
        EditText password = input(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, localize("Lösenord (minst 8 tecken)", "Password (at least 8 characters)"));
        // Red text that the sign-in listeners receive to show errors; it starts empty.
        TextView message = body(0xFFFF5050, "");
        box.addView(nameInput, widthParams());
        box.addView(email, widthParams());
        box.addView(password, widthParams());
        box.addView(message, widthParams());

        Button submit = filledButton(Color.rgb(124, 58, 237), localize("Logga in", "Sign in"));
        box.addView(submit, widthParams());

        // A one-element array lets the mode buttons and the submit listener share one changeable
        // sign-in or sign-up flag.
        final boolean[] signUp = {false};
        google.setOnClickListener(new SignInClickListener(this, google, message));
        signInMode.setOnClickListener(new AuthFormClickListener(this, signUp, nameInput, submit, 0));
        signUpMode.setOnClickListener(new AuthFormClickListener(this, signUp, nameInput, submit, 1));
        submit.setOnClickListener(new SignUpClickListener(this, email, password, nameInput, signUp, message, submit));
        scroll.addView(box);
        root.addView(scroll, fillParams());
    }

    public final void showMainUi(boolean refresh) {
        root.removeAllViews();
        LinearLayout shell = vertical(0);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 gives content all the height the fixed 72 dp tab bar leaves free.
        shell.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        tabBar = horizontal(0);
        tabBar.setPadding(dp(5), dp(5), dp(5), dp(7));
        tabBar.setBackgroundColor(Color.rgb(20, 20, 22));
        addTabButton("⌖", localize("Karta", "Map"), "map");
        addTabButton("🏃", localize("Spring", "Run"), "run");
        addTabButton("🏆", localize("Topplista", "Leaderboard"), "leader");
        // The review tab is added only when reviewEnabled is true at build time.
        if (reviewEnabled) addTabButton("✓", localize("Granska", "Review"), "reviews");
        addTabButton(
            "●",
            localize("Konto", "Account"),
            "account"
        );
        shell.addView(tabBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(72)));
        root.addView(shell, fillParams());
        // Reopens the remembered tab, so a rebuild keeps the user on the same page.
        showTab(currentTab);
        if (refresh) {
            loadProfile(false);
            loadRuns(false);
        }
    }

    public final void addTabButton(String glyph, String text, String tab) {
        Button button = new Button(this);
        button.setText(glyph + "\n" + text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(12);
        button.setAllCaps(false);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundColor(Color.TRANSPARENT);
        // The tab key is both passed to the listener and stored as the tag, which showTab uses to
        // highlight the active button.
        button.setOnClickListener(new DialogClickListener(this, tab, 1));
        button.setTag(tab);
        tabBar.addView(button, weightedParams());
    }

    public final void loadRuns(boolean force) {
        if (!runsLoading && session != null) {
            runsLoading = true;
            // Rebuilding the reviews page now shows "Loading runs…", because runsLoading was just
            // set.
            if ("reviews".equals(currentTab) && content != null) {
                showTab("reviews");
            }
            // The force flag goes to the DataLoadTask, and the task runs on backgroundExecutor.
            backgroundExecutor.execute(new DataLoadTask(this, force, 1));
        }
    }

    public final void loadProfile(boolean force) {
        // Unlike loadRuns this has no in-flight guard, so repeated calls queue several profile
        // loads, which the executor runs one after another.
        backgroundExecutor.execute(new DataLoadTask(this, force, 0));
    }

    public final void showTab(String tab) {
        // Saved before the null check so a tab chosen before the main UI exists is used by
        // showMainUi.
        currentTab = tab;
        if (content == null) return;
        content.removeAllViews();
        // Full opacity for the button whose tag matches the tab, 0.58 for the others.
        for (int i = 0; i < tabBar.getChildCount(); ++i) {
            tabBar.getChildAt(i).setAlpha(
                tab.equals(tabBar.getChildAt(i).getTag()) ? 1f : 0.58f
            );
        }

        if ("map".equals(tab)) {
            FrameLayout page = new FrameLayout(this);
            if (mapView != null) mapView.destroy();
            mapView = new WebView(this);
            WebSettings mapSettings = mapView.getSettings();
            // The bundled map page needs JavaScript and DOM storage; MapWebViewClient handles its
            // page events.
            mapSettings.setJavaScriptEnabled(true);
            mapSettings.setDomStorageEnabled(true);
            mapView.setWebViewClient(new MapWebViewClient(this));
            mapView.setBackgroundColor(Color.rgb(20, 34, 56));
            mapView.loadUrl("file:///android_asset/battle_map.html");
            page.addView(mapView, fillParams());
            LinearLayout title = vertical(8);
            title.setPadding(dp(18), dp(16), dp(18), dp(12));
            title.addView(heading("Battlegrounds", 38));
            LinearLayout controls = horizontal(8);
            Button refreshMap = secondaryButton("↻ " + localize("Uppdatera", "Refresh"));
            Button location = secondaryButton("⌖ " + localize("Min plats", "My location"));
            controls.addView(refreshMap, weightedParams());
            controls.addView(location, weightedParams());
            title.addView(controls, widthParams());
            refreshMap.setOnClickListener(new ViewActionClickListener(this, 10));
            location.setOnClickListener(new ViewActionClickListener(this, 11));
            LinearLayout activityFilter = horizontal(6);
            Button all = secondaryButton(localize("Båda", "Both"));
            Button walking = secondaryButton(localize("Gående", "Walking"));
            Button running = secondaryButton(localize("Löpande", "Running"));
            activityFilter.addView(all, weightedParams());
            activityFilter.addView(walking, weightedParams());
            activityFilter.addView(running, weightedParams());
            title.addView(activityFilter, widthParams());
            // Highlights the filter button that matches mapFilter; the same 1 and 0.58 alpha
            // scheme marks selection everywhere.
            all.setAlpha("all".equals(mapFilter) ? 1f : 0.58f);
            walking.setAlpha("walking".equals(mapFilter) ? 1f : 0.58f);
            running.setAlpha("running".equals(mapFilter) ? 1f : 0.58f);
            all.setOnClickListener(new ViewActionClickListener(this, 12));
            walking.setOnClickListener(new ViewActionClickListener(this, 14));
            running.setOnClickListener(new ViewActionClickListener(this, 15));
            page.addView(title, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP
            ));
            TextView stats = body(Color.WHITE, "");
            stats.setGravity(Gravity.CENTER);
            stats.setBackgroundColor(Color.argb(225, 45, 55, 65));
            stats.setPadding(dp(18), dp(12), dp(18), dp(12));
            FrameLayout.LayoutParams statsParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM
            );
            statsParams.setMargins(dp(24), 0, dp(24), dp(20));
            page.addView(stats, statsParams);
            // Shown only once a profile is loaded; the player count is the size of the leaderboard
            // list.
            if (profile != null) stats.setText(
                profile.overview.leaderboard.size() + " " + localize("spelare", "players") + "     " +
                profile.overview.areaCount + " " + localize("områden", "areas") + "     " +
                profile.overview.runCount + " " + localize("rundor", "runs")
            );
            content.addView(page, fillParams());
            // Posted 800 ms later on the WebView's queue, so the task runs on the main thread
            // after the page has had time to start loading.
            mapView.postDelayed(new UiUpdateTask(this, 0), 800L);
        } else if ("run".equals(tab)) {
            ScrollView scroll = new ScrollView(this);
            LinearLayout page = vertical(18);
            page.setPadding(dp(20), dp(22), dp(20), dp(24));
            page.addView(heading(localize("Battle-runda", "Battle run"), 38));
            LinearLayout stats = horizontal(10);
            // Placeholder values; updateTrackingViews at the end of this branch replaces them with
            // live figures at once.
            distanceView = statCard("0.00 km", localize("DISTANS", "DISTANCE"));
            timeView = statCard("00:00", localize("TID", "TIME"));
            paceView = statCard("–", localize("TEMPO", "PACE"));
            stats.addView(distanceView, weightedParams());
            stats.addView(timeView, weightedParams());
            stats.addView(paceView, weightedParams());
            page.addView(stats, widthParams());

            startButton = filledButton(accentColor, "⌖  " +
                localize("Starta Battle-runda", "Start Battle run"));
            pauseButton = secondaryButton("Ⅱ  " + localize("Pausa", "Pause"));
            finishButton = filledButton(Color.rgb(220, 50, 55), "■  " +
                localize("Avsluta", "Finish"));
            previewButton = filledButton(Color.rgb(124, 58, 237),
                localize("Förhandsgranska och spara", "Preview and save"));
            page.addView(startButton, widthParams());
            LinearLayout activeButtons = horizontal(10);
            activeButtons.addView(pauseButton, weightedParams());
            activeButtons.addView(finishButton, weightedParams());
            page.addView(activeButtons, widthParams());
            page.addView(previewButton, widthParams());
            messageView = body(Color.rgb(255, 90, 90), "");
            page.addView(messageView, widthParams());
            page.addView(body(
                muted,
                localize(
                    "GPS fortsätter spela in när skärmen släcks. Spring en sluten rutt för att erövra områden.",
                    "GPS keeps recording with the screen off. Run a closed route to conquer areas."
                )
            ), widthParams());

            startButton.setOnClickListener(new ViewActionClickListener(this, 3));
            pauseButton.setOnClickListener(new ViewActionClickListener(this, 5));
            finishButton.setOnClickListener(new ViewActionClickListener(this, 6));
            previewButton.setOnClickListener(new ViewActionClickListener(this, 7));
            scroll.addView(page);
            content.addView(scroll, fillParams());
            // Fills the new views from trackingState and sets which buttons are visible for the
            // current status.
            updateTrackingViews();
        } else if ("leader".equals(tab)) {
            ScrollView scroll = new ScrollView(this);
            LinearLayout page = vertical(8);
            page.setPadding(dp(18), dp(20), dp(18), dp(20));
            page.addView(heading(localize("Topplista", "Leaderboard"), 38));
            if (profile == null) {
                page.addView(body(muted, localize("Laddar…", "Loading…")));
            } else if (profile.overview.leaderboard.isEmpty()) {
                page.addView(body(muted, localize(
                    "Ingen topplista ännu", "No leaderboard yet"
                )));
            } else {
                for (int i = 0; i < profile.overview.leaderboard.size(); ++i) {
                    CellOwner entry = profile.overview.leaderboard.get(i);
                    LinearLayout row = horizontal(12);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setPadding(dp(12), dp(12), dp(12), dp(12));
                    row.setBackgroundColor(i % 2 == 0 ? card : Color.rgb(22, 22, 24));
                    // The first three rows get medals; later rows show their 1-based rank, e.g.
                    // index 3 shows "4".
                    TextView rank = heading(i < 3 ? new String[]{"🥇", "🥈", "🥉"}[i] : String.valueOf(i + 1), 24);
                    rank.setGravity(Gravity.CENTER);
                    row.addView(rank, new LinearLayout.LayoutParams(dp(44), ViewGroup.LayoutParams.WRAP_CONTENT));
                    // Only the first word of the trimmed name is shown: a name with a space shows
                    // the text before it. An empty name shows "Spelare" in both languages.
                    String name = entry.ownerName.trim();
                    int space = name.indexOf(' ');
                    if (space > 0) name = name.substring(0, space);
                    else if (name.isEmpty()) name = "Spelare";
                    row.addView(body(Color.WHITE, name + "\n" +
                        entry.claimedCells + " " + localize("celler", "cells")
                    ), weightedParams());
                    row.addView(body(Color.WHITE, ParcelUtils.formatArea(entry.ownedAreaSqMeters)));
                    page.addView(row, widthParams());
                }
            }
            Button web = secondaryButton(localize(
                "Öppna publika sidan", "Open public page"
            ));
            web.setOnClickListener(new ViewActionClickListener(this, 1));
            page.addView(web, widthParams());
            scroll.addView(page);
            content.addView(scroll, fillParams());
        } else if ("reviews".equals(tab) && reviewEnabled) {
            ScrollView scroll = new ScrollView(this);
            LinearLayout page = vertical(10);
            page.setPadding(dp(18), dp(20), dp(18), dp(28));
            page.addView(heading(localize("Granska rundor", "Review runs"), 36));
            Button refresh = secondaryButton("↻ " +
                localize("Uppdatera", "Refresh"));
            refresh.setOnClickListener(new ViewActionClickListener(this, 2));
            page.addView(refresh, widthParams());
            if (runsLoading) {
                page.addView(body(muted, localize(
                    "Hämtar rundor…", "Loading runs…"
                )));
            } else if (pendingReviews.length() == 0) {
                page.addView(body(muted, localize(
                    "Inga rundor väntar", "No runs awaiting review"
                )));
            } else {
                for (int i = 0; i < pendingReviews.length(); ++i) {
                    JSONObject run = pendingReviews.optJSONObject(i);
                    // Entries that are not objects are skipped, but i still advances, so row
                    // colours keep alternating by array position.
                    if (run == null) continue;
                    LinearLayout row = vertical(5);
                    row.setPadding(dp(14), dp(14), dp(14), dp(14));
                    row.setBackgroundColor(i % 2 == 0 ? card : Color.rgb(22, 22, 24));
                    row.addView(heading(run.optString("userName", localize(
                        "Okänd användare", "Unknown user"
                    )), 20));
                    row.addView(body(Color.WHITE, run.optString("title",
                        localize("Battle-runda", "Battle run")
                    )));
                    // Distance in km and duration as hours:minutes. For example 5234 m and 3725 s
                    // give "5.23 km" and "1:02", since 3725/3600 = 1 and 3725 % 3600 / 60 = 2. A
                    // missing number reads as NaN, which rounds to 0.
                    row.addView(body(muted, String.format(Locale.getDefault(),
                        "%.2f km  •  %d:%02d  •  " +
                            localize("Fair-play %.0f/100", "Fair play %.0f/100"),
                        run.optDouble("distanceMeters") / 1000,
                        (int) Math.round(run.optDouble("durationSeconds")) / 3600,
                        (int) Math.round(run.optDouble("durationSeconds")) % 3600 / 60,
                        run.optDouble("fairPlayScore")
                    )));
                    // Only the first fair-play flag is shown, using its label or else its key.
                    JSONArray flags = run.optJSONArray("fairPlayFlags");
                    if (flags != null && flags.length() > 0) {
                        JSONObject flag = flags.optJSONObject(0);
                        if (flag != null) row.addView(body(
                            Color.rgb(255, 190, 70),
                            "⚠ " + flag.optString("label", flag.optString("key"))
                        ));
                    }
                    Button open = filledButton(Color.rgb(124, 58, 237),
                        localize("Granska runda", "Review run")
                    );
                    // The listener gets the whole run object, so the review screen it opens works
                    // with that run's fields.
                    open.setOnClickListener(new DialogClickListener(this, run, 0));
                    row.addView(open, widthParams());
                    page.addView(row, widthParams());
                }
            }
            scroll.addView(page);
            content.addView(scroll, fillParams());
        } else {
            ScrollView scroll = new ScrollView(this);
            LinearLayout page = vertical(12);
            page.setPadding(dp(18), dp(20), dp(18), dp(28));
            page.addView(heading(localize("Konto", "Account"), 38));
            page.addView(sectionTitle(localize("Inloggad som", "Signed in as")));
            page.addView(body(Color.WHITE, session == null ? "" : session.email));
            page.addView(sectionTitle(localize(
                "Publikt alias", "Public alias"
            )));
            EditText alias = input(InputType.TYPE_CLASS_TEXT,
                localize("Alias", "Alias")
            );
            // An empty field before the profile loads; saving it then sends an empty alias, which
            // saveSetting accepts.
            if (profile != null) alias.setText(profile.alias);
            page.addView(alias, widthParams());
            Button saveAlias = secondaryButton(localize("Spara alias", "Save alias"));
            saveAlias.setOnClickListener(new ValueClickListener(this, alias, 0));
            page.addView(saveAlias, widthParams());
            page.addView(sectionTitle(localize(
                "Jag deltar som", "I participate as"
            )));
            page.addView(body(
                muted,
                localize(
                    "Ditt val används när kartan filtreras på gående eller löpande.",
                    "Your choice is used when the map is filtered by walking or running."
                )
            ));
            LinearLayout activityButtons = horizontal(8);
            Button walking = secondaryButton(localize("Gående", "Walking"));
            Button running = secondaryButton(localize("Löpande", "Running"));
            // Running is highlighted until a profile says otherwise.
            String selectedActivity = profile == null
                ? "running"
                : profile.activityType;
            walking.setAlpha("walking".equals(selectedActivity) ? 1f : 0.58f);
            running.setAlpha("running".equals(selectedActivity) ? 1f : 0.58f);
            walking.setOnClickListener(new ViewActionClickListener(this, 13));
            running.setOnClickListener(new ViewActionClickListener(this, 16));
            activityButtons.addView(walking, weightedParams());
            activityButtons.addView(running, weightedParams());
            page.addView(activityButtons, widthParams());
            page.addView(sectionTitle(localize(
                "Löpskor", "Running shoes"
            )));
            if (profile == null || profile.runningShoes.isEmpty()) {
                page.addView(body(
                    muted,
                    localize(
                        "Du har inte lagt till några löpskor ännu.",
                        "You haven't added any running shoes yet."
                    )
                ));
            } else {
                // Each shoe row gets its own remove button whose listener holds that shoe.
                for (RunningShoe shoe : profile.runningShoes) {
                    LinearLayout row = horizontal(8);
                    row.addView(body(Color.WHITE, shoe.displayName()), weightedParams());
                    Button retire = secondaryButton(localize("Ta bort", "Remove"));
                    retire.setTextColor(Color.rgb(255, 90, 90));
                    retire.setOnClickListener(new DialogClickListener(this, shoe, 2));
                    row.addView(retire);
                    page.addView(row, widthParams());
                }
            }
            Button addShoe = secondaryButton(localize(
                "Lägg till löpsko", "Add running shoe"
            ));
            addShoe.setOnClickListener(new ViewActionClickListener(this, 17));
            page.addView(addShoe, widthParams());
            page.addView(body(muted, localize(
                "Du kan välja en aktiv sko när du sparar en Battle-runda.",
                "You can select an active shoe when saving a Battle run."
            )));
            page.addView(sectionTitle(localize("Färg på erövrat område", "Conquered area color")));
            // The hint shows the expected #RRGGBB format; saveSetting rejects anything else.
            EditText color = input(InputType.TYPE_CLASS_TEXT, "#8c40d9");
            if (profile != null) color.setText(profile.color);
            page.addView(color, widthParams());
            Button saveColor = secondaryButton(localize("Spara färg", "Save color"));
            saveColor.setOnClickListener(new ValueClickListener(this, color, 1));
            page.addView(saveColor, widthParams());
            page.addView(sectionTitle(
                localize("Språk", "Language")
            ));
            // The button names the other language, the one it switches to.
            Button language = secondaryButton(isEnglish() ? "Svenska" : "English");
            language.setOnClickListener(new ViewActionClickListener(this, 18));
            page.addView(language, widthParams());
            page.addView(sectionTitle(
                localize("Integritet och support", "Privacy and support")
            ));
            Button privacy = secondaryButton(localize("Integritetspolicy", "Privacy policy"));
            privacy.setOnClickListener(new ViewActionClickListener(this, 19));
            page.addView(privacy, widthParams());
            Button support = secondaryButton(localize("Support för The Battle", "Support for The Battle"));
            support.setOnClickListener(new ViewActionClickListener(this, 20));
            page.addView(support, widthParams());

            Button delete = secondaryButton(localize(
                "Radera konto och data", "Delete account and data"
            ));
            delete.setTextColor(Color.rgb(255, 80, 80));
            delete.setOnClickListener(new ViewActionClickListener(this, 0));
            page.addView(delete, widthParams());

            Button logout = filledButton(Color.rgb(90, 30, 35),
                localize("Logga ut", "Sign out")
            );
            logout.setOnClickListener(new ViewActionClickListener(this, 4));
            page.addView(logout, widthParams());
            scroll.addView(page);
            content.addView(scroll, fillParams());
        }
    }

    public final void startTracking() {
        // Without precise location the method asks for both location permissions and returns;
        // tracking then starts from onRequestPermissionsResult once the grant arrives.
        if (PermissionHelper.checkPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED) {
            PermissionHelper.requestPermissions(
                this,
                new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                },
                PERMISSION_LOCATION
            );
            return;
        }
        // The notification request is not waited for: tracking starts right away whatever the
        // answer.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            PermissionHelper.checkPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            PermissionHelper.requestPermissions(
                this,
                new String[] { Manifest.permission.POST_NOTIFICATIONS },
                PERMISSION_NOTIFICATIONS
            );
        }
        sendTrackingCommand("start");
    }

    public final void sendTrackingCommand(String action) {
        Intent intent = new Intent(this, RunTrackingService.class)
            .putExtra("command", action);
        // Only "start" uses startForegroundService, which requires the service to promote itself
        // to the foreground soon after; other commands go to the already running service with
        // startService.
        if ("start".equals(action)) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    public final void updateTrackingViews() {
        // Does nothing until the run page has created its views.
        if (distanceView == null) return;
        double meters = trackingState.optDouble("distanceMeters", 0);
        int seconds = trackingState.optInt("elapsedSeconds");
        distanceView.setText(String.format(Locale.getDefault(), "%.2f km\n%s", meters / 1000,
            localize("DISTANS", "DISTANCE")));
        // Minutes are not wrapped at 60, so 3725 s shows as "62:05".
        timeView.setText(String.format(Locale.getDefault(), "%02d:%02d\n%s",
            seconds / 60, seconds % 60, localize("TID", "TIME")));
        String pace = "–";
        // Pace is shown only after 20 m, so a few metres of GPS noise cannot give a huge pace. For
        // example 1500 s over 5000 m gives 1500 / 5 = 300 s, shown as "5:00 /km".
        if (meters > 20) {
            int paceSeconds = (int) (seconds / (meters / 1000));
            pace = String.format(Locale.getDefault(), "%d:%02d /km",
                paceSeconds / 60, paceSeconds % 60);
        }
        paceView.setText(pace + "\n" + localize("TEMPO", "PACE"));
        String status = trackingState.optString("status", "idle");
        // idle or finished shows Start; recording or paused shows Pause/Resume and Finish
        // together; only finished shows Preview.
        startButton.setVisibility("idle".equals(status) || "finished".equals(status) ? View.VISIBLE : View.GONE);
        pauseButton.setVisibility("recording".equals(status) || "paused".equals(status) ? View.VISIBLE : View.GONE);
        finishButton.setVisibility(pauseButton.getVisibility());
        pauseButton.setText("paused".equals(status) ? "▶  " + localize("Återuppta", "Resume") : "Ⅱ  " + localize("Pausa", "Pause"));
        previewButton.setVisibility("finished".equals(status) ? View.VISIBLE : View.GONE);
        // A finished run with fewer than three GPS points gets a warning; every other state clears
        // the message.
        messageView.setText("finished".equals(status) &&
            trackingState.optJSONArray("points").length() < 3
            ? localize("Rundan behöver minst tre GPS-punkter.", "The run needs at least three GPS points.")
            : "");
    }

    public final void showToast(String message) {
        // A null message, such as one from an error without text, becomes a generic localized
        // error.
        Toast.makeText(this, message == null ? localize("Ett fel inträffade.", "An error occurred.") : message,
            Toast.LENGTH_LONG).show();
    }

    public final void saveSetting(String key, String value) {
        // An empty alias passes; otherwise it must be 2 to 24 letters, digits, underscores, dots
        // or hyphens in any script.
        if (
            "alias".equals(key) &&
                !value.isEmpty() &&
                !value.matches("[\\p{L}\\p{N}_.-]{2,24}")
        ) {
            showToast(localize("Aliaset är ogiltigt.", "The alias is invalid."));
            return;
        }

        // The colour must be exactly # plus six hex digits, e.g. "#8c40d9"; other keys are sent
        // without checks.
        if (
                "color".equals(key) &&
                        !value.matches("#[0-9a-fA-F]{6}")
        ) {
            showToast(localize("Välj en giltig färg.", "Choose a valid color."));
            return;
        }

        // The update runs on backgroundExecutor after the earlier queued tasks.
        backgroundExecutor.execute(new SettingUpdateTask(this, key, value, 0));
    }

    /**
     * Synchronized so that background tasks calling at the same time refresh at most once and then
     * share the new session.
     */
    public final synchronized Session requireSession() throws Exception {
        if (session == null) throw new Exception(localize("Logga in först.", "Sign in first."));
        // Refreshes when less than 90 s remain, e.g. an expiry 60 000 ms away triggers a refresh.
        // The new session is saved so a restart picks it up.
        if (session.expiresAtMs - System.currentTimeMillis() < 90_000) {
            session = apiClient.refreshSession(session);
            sessionStore.save(session);
        }
        return session;
    }

    public final int dp(int dp) {
        // Converts dp to pixels with rounding, e.g. dp(24) at density 2.0 is 48 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public final LinearLayout vertical(int gap) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The gap comes from a divider drawn only between children, so there is no space before
        // the first or after the last child.
        layout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        layout.setDividerDrawable(new SquareColorDrawable(dp(gap)));
        return layout;
    }

    public final LinearLayout horizontal(int gap) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        layout.setDividerDrawable(new SquareColorDrawable(dp(gap)));
        return layout;
    }

    public final TextView heading(String text, float size) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        // Sizes passed here are in sp, so they scale with the user's font setting.
        view.setTextSize(size);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    public final TextView body(int color, String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(16);
        view.setLineSpacing(0, 1.15f);
        return view;
    }

    public final TextView sectionTitle(String text) {
        TextView view = heading(text, 20);
        view.setPadding(0, dp(16), 0, 0);
        return view;
    }

    public final TextView statCard(String value, String label) {
        TextView view = body(Color.WHITE, value + "\n" + label);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(18);
        view.setPadding(dp(8), dp(20), dp(8), dp(20));
        view.setBackgroundColor(card);
        return view;
    }

    public final EditText input(int type, String hint) {
        EditText edit = new EditText(this);
        edit.setHint(hint);
        edit.setHintTextColor(muted);
        edit.setTextColor(Color.WHITE);
        edit.setTextSize(17);
        edit.setInputType(type);
        edit.setSingleLine(true);
        edit.setPadding(dp(14), dp(12), dp(14), dp(12));
        edit.setBackgroundColor(Color.rgb(38, 38, 40));
        return edit;
    }

    public final Button filledButton(int color, String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(17);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setAllCaps(false);
        button.setBackgroundColor(color);
        button.setMinHeight(dp(58));
        return button;
    }

    public final Button secondaryButton(String text) {
        // The same styled button on a dark grey background, with a lower minimum height than
        // filled buttons.
        Button button = filledButton(Color.rgb(45, 45, 48), text);
        button.setMinHeight(dp(50));
        return button;
    }

    public static LinearLayout.LayoutParams weightedParams() {
        // Width 0 with weight 1 splits a row evenly among children that use it; height wraps
        // content.
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    }

    public static LinearLayout.LayoutParams fillParams() {
        // Both dimensions MATCH_PARENT; also used for children of FrameLayouts.
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public static LinearLayout.LayoutParams widthParams() {
        // Full width, height wrapped to content; used for most stacked rows and buttons.
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
