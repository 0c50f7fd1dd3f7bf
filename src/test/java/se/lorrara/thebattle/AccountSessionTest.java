/*
 * Robolectric tests that drive the account screens end to end against the test server from
 * TestSupport. Each test fills the sign-up or sign-in form, clicks the submit button and lets the
 * work settle. It then checks the text on screen, the activity's session and the encrypted
 * "session" entry in SessionStore's preferences. The submit and collect helpers find views by
 * their exact text in the activity's root view tree. The test that sets server().autoConfirm
 * resets it in a finally block, so later tests see the default again.
 */
package se.lorrara.thebattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static se.lorrara.thebattle.TestSupport.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.battle.data.CodedException;
import app.battle.data.Session;
import app.net.BattleApiClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountSessionTest {
    /** The later of the views showing text: the submit button, after the mode button of the same text. */
    private static TextView submit(MainActivity a, String text) {
        // Every TextView with matching text is gathered depth-first in child order, and the last
        // one is returned. When a mode button and the submit button both read "Create account",
        // the submit button is picked because it comes later in the tree. With no match, get(-1)
        // throws and the test fails.
        List<TextView> all = new ArrayList<>();
        collect(a.root, text, all);
        return all.get(all.size() - 1);
    }

    private static void collect(View v, String text, List<TextView> out) {
        // contentEquals compares the characters of the CharSequence, so styled text still matches
        // a plain String.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), text, out);
    }

    private static TextView fill(MainActivity a, String name, String email, String password, String button) {
        // Sign-in passes null here because that form has no Name field.
        if (name != null) type(a, "Name", name);
        type(a, "Email", email);
        type(a, "Password (at least 8 characters)", password);
        TextView b = submit(a, button);
        b.performClick();
        // The state is checked only after settle, so callers see the outcome of the click's work.
        settle(a);
        return b;
    }

    @Test
    public void createAccountWaitsForConfirmationOrEntersWithAutoConfirm() {
        MainActivity a = signInScreen();
        // Switching the mode first makes the submit button read "Create account".
        click(a, "Create account");
        TextView b = fill(a, "Runner", newEmail(), PASSWORD, "Create account");
        find(a.root, "Account created. Confirm the email link, then sign in.");
        // Without auto-confirm, sign-up returns no session, so the button is enabled again and no
        // session is kept.
        assertTrue(b.isEnabled());
        assertNull(a.session);

        server().autoConfirm = true;
        try {
            String email = newEmail();
            fill(a, "Runner", email, PASSWORD, "Create account");
            find(a.root, "Battlegrounds");
            assertEquals(email, a.session.email);
        } finally {
            server().autoConfirm = false;
        }
    }

    @Test
    public void signInOpensTheMapAndARestartKeepsTheSession() throws Exception {
        String email = newEmail();
        account(email, "Runner");
        MainActivity a = signInScreen();
        fill(a, null, email, PASSWORD, "Sign in");
        find(a.root, "Battlegrounds");
        assertEquals("map", a.currentTab);
        assertEquals(email, a.session.email);

        MainActivity again = launch();
        find(again.root, "Battlegrounds");
        assertEquals(a.session.accessToken, again.session.accessToken);
    }

    @Test
    public void formRejectsBadInputTakenEmailAndWrongPassword() throws Exception {
        String email = newEmail();
        account(email, "Runner");
        MainActivity a = signInScreen();
        click(a, "Create account");
        TextView message = redLine(a.root);
        // An empty name and a seven-character password, one below the eight the field asks for,
        // must each keep the button enabled, show "Check all fields." and leave no session.
        for (String[] bad : new String[][] {{"", PASSWORD}, {"Runner", "abcdefg"}}) {
            // The message is cleared first, so the assertion sees only text from this attempt.
            message.setText("");
            assertTrue(fill(a, bad[0], newEmail(), bad[1], "Create account").isEnabled());
            assertEquals("Check all fields.", message.getText().toString());
            assertNull(a.session);
        }
        assertTrue(fill(a, "Runner", email, PASSWORD, "Create account").isEnabled());
        assertEquals("User already registered", message.getText().toString());

        click(a, "Sign in");
        assertTrue(fill(a, null, email, "wrong-password", "Sign in").isEnabled());
        assertEquals("Invalid login credentials", message.getText().toString());
        assertNull(a.session);
    }

    @Test
    public void tamperedStoredSessionIsDropped() throws Exception {
        launchSignedIn(account(newEmail(), "Runner"));
        android.content.SharedPreferences prefs = new auth.SessionStore(context()).preferences;
        JSONObject envelope = new JSONObject(prefs.getString("session", null));
        String data = envelope.getString("data");
        // Swapping the first Base64 character always changes the ciphertext. 'A' becomes 'B' and
        // anything else becomes 'A', so the AES/GCM check fails on the next launch and the entry
        // must be removed.
        envelope.put("data", (data.charAt(0) == 'A' ? "B" : "A") + data.substring(1));
        // commit writes at once, so the launch below reads the altered entry.
        prefs.edit().putString("session", envelope.toString()).commit();

        MainActivity a = launch();
        find(a.root, "Run. Conquer. Defend.");
        assertNull(a.session);
        assertFalse(prefs.contains("session"));
    }

    @Test
    public void expiringSessionIsRefreshedBeforeTheNextRequestAndStored() throws Exception {
        Session s = account(newEmail(), "Runner");
        // The expiry is one minute away. The refreshed token must differ, last more than ten
        // minutes, keep the user and be the one a relaunch reads back.
        MainActivity a = launchSignedIn(new Session(s.accessToken, s.refreshToken,
            System.currentTimeMillis() + 60_000, s.userId, s.email));
        assertNotEquals(s.accessToken, a.session.accessToken);
        assertTrue(a.session.expiresAtMs > System.currentTimeMillis() + 600_000);
        assertEquals(s.userId, a.session.userId);
        assertEquals(a.session.accessToken, launch().session.accessToken);
    }

    @Test
    public void signOutForgetsTheSessionAndEndsTheToken() throws Exception {
        Session s = account(newEmail(), "Runner");
        MainActivity a = launchSignedIn(s);
        click(a, "●\nAccount");
        click(a, "Sign out");
        find(a.root, "Run. Conquer. Defend.");
        assertNull(a.session);
        assertFalse(new auth.SessionStore(context()).preferences.contains("session"));
        // The old token is sent straight to the server, so the 401 shows that sign-out ended it
        // there and not only on the device.
        try {
            BattleApiClient.request("GET", server().baseUrl() + "/api/plans?battleView=native", null, null, s.accessToken);
            fail("old token still accepted");
        } catch (CodedException refused) {
            assertEquals(401, refused.code);
        }
    }
}
