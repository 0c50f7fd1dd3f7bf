/*
 * Robolectric tests that drive MainActivity's Account tab against the test server through
 * TestSupport helpers. Each test creates a fresh account, launches signed in and opens the tab
 * with accountTab. It then types and clicks by visible text and checks toasts, view state,
 * activity.profile, stored preferences or the server's answer. Dialog buttons are pressed
 * directly, and settle is called before their results are asserted. The tests cover saving the
 * alias, colour and activity type, refusing invalid input locally, adding and removing shoes,
 * switching language, opening web pages, and account deletion both when it succeeds and when it
 * fails.
 */
package se.lorrara.thebattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.lorrara.thebattle.TestSupport.account;
import static se.lorrara.thebattle.TestSupport.click;
import static se.lorrara.thebattle.TestSupport.find;
import static se.lorrara.thebattle.TestSupport.findHint;
import static se.lorrara.thebattle.TestSupport.findOrNull;
import static se.lorrara.thebattle.TestSupport.launchSignedIn;
import static se.lorrara.thebattle.TestSupport.newEmail;
import static se.lorrara.thebattle.TestSupport.settle;
import static se.lorrara.thebattle.TestSupport.type;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import app.battle.data.CodedException;
import app.battle.data.Session;
import app.net.BattleApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTabTest {
    /**
     * Returns the activity already on the Account tab. The tab button is matched by its full
     * label, icon and line break included.
     */
    private static MainActivity accountTab(Session session) throws Exception {
        MainActivity activity = launchSignedIn(session);
        click(activity, "●\nAccount");
        return activity;
    }

    @Test
    public void aliasColourAndActivityTypeAreSavedAndShownAfterTheReload() throws Exception {
        MainActivity activity = accountTab(account(newEmail(), "Ada Runner"));
        // Each saved value is checked in up to three places: the toast, the field's displayed text
        // and activity.profile.
        type(activity, "Alias", "Blixten");
        click(activity, "Save alias");
        assertTrue(ShadowToast.showedToast("Saved."));
        assertEquals("Blixten", findHint(activity.root, "Alias").getText().toString());
        assertEquals("Blixten", activity.profile.alias);

        // The colour field is located by the default colour it shows, and its content is replaced
        // with a new hex value.
        type(activity, "#8c40d9", "#12ab34");
        click(activity, "Save color");
        assertEquals("#12ab34", activity.profile.color);

        click(activity, "Walking");
        assertEquals("walking", activity.profile.activityType);
        // The chosen activity button is drawn at full opacity and the other at 0.58, which is how
        // the selection is shown.
        assertEquals(1f, find(activity.root, "Walking").getAlpha(), 0);
        assertEquals(0.58f, find(activity.root, "Running").getAlpha(), 0.001);
        click(activity, "Running");
        assertEquals("running", activity.profile.activityType);
    }

    @Test
    public void invalidAliasOrColourIsRefusedBeforeAnythingIsSent() throws Exception {
        MainActivity activity = accountTab(account(newEmail(), "Ada"));
        // A one-letter alias and a colour name instead of a hex value are both expected to be
        // rejected with a toast.
        type(activity, "Alias", "x");
        click(activity, "Save alias");
        assertEquals("The alias is invalid.", ShadowToast.getTextOfLatestToast());
        type(activity, "#8c40d9", "purple");
        click(activity, "Save color");
        assertEquals("Choose a valid color.", ShadowToast.getTextOfLatestToast());
        // Reloading the profile from the server and finding the empty alias and the default colour
        // still there proves that neither rejected value was sent.
        activity.loadProfile(false);
        settle(activity);
        assertEquals("", activity.profile.alias);
        assertEquals("#8c40d9", activity.profile.color);
    }

    @Test
    public void shoesAreAddedAndRemoved() throws Exception {
        MainActivity activity = accountTab(account(newEmail(), "Ada"));
        // The empty-shoe message must be present before adding; find is used here as an assertion.
        find(activity.root, "You haven't added any running shoes yet.");
        click(activity, "Add running shoe");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the brand is filled, so pressing the positive button must leave the dialog open and
        // show the both-fields toast.
        findHint(dialog.getWindow().getDecorView(), "Brand, for example ASICS").setText("ASICS");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(activity);
        assertEquals("Enter both brand and model.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        findHint(dialog.getWindow().getDecorView(), "Model, for example Novablast 5").setText("Novablast 5");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(activity);
        assertFalse(dialog.isShowing());
        assertEquals("The running shoe was added.", ShadowToast.getTextOfLatestToast());
        // The new shoe is listed as brand and model joined by a space.
        find(activity.root, "ASICS Novablast 5");

        // Removal goes through a confirmation dialog whose positive button performs it.
        click(activity, "Remove");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(activity);
        assertEquals("The running shoe was removed.", ShadowToast.getTextOfLatestToast());
        find(activity.root, "You haven't added any running shoes yet.");
    }

    @Test
    public void languageSwitchesAndPagesOpenInTheBrowser() throws Exception {
        MainActivity activity = accountTab(account(newEmail(), "Ada"));
        click(activity, "Svenska");
        find(activity.root, "Publikt alias");
        click(activity, "English");
        find(activity.root, "Public alias");

        // Only the path suffix of the opened URL is checked, so the test does not depend on the
        // host the app is configured with.
        click(activity, "Privacy policy");
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertTrue(privacy.getDataString().endsWith("/privacy.html"));
        click(activity, "Support for The Battle");
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("/battle-support.html"));
    }

    @Test
    public void deletingTheAccountSignsOutAndEndsItsTokens() throws Exception {
        Session session = account(newEmail(), "Ada");
        MainActivity activity = accountTab(session);
        // Once deletion is confirmed, the app must show the sign-in headline, drop
        // activity.session and remove the stored "session" key.
        click(activity, "Delete account and data");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(activity);
        find(activity.root, "Run. Conquer. Defend.");
        assertNull(activity.session);
        assertFalse(activity.getSharedPreferences("thebattle.session", Context.MODE_PRIVATE).contains("session"));
        // The old access token must now be refused with 401, so deletion also ended the token on
        // the server.
        assertEquals(401, refusal(session));
    }

    @Test
    public void aFailedDeletionKeepsTheUserSignedIn() throws Exception {
        Session session = account(newEmail(), "Ada");
        MainActivity activity = accountTab(session);
        // The token ends at the server, so the deletion request is refused.
        BattleApiClient client = new BattleApiClient(2);
        // Logout is called straight against the auth endpoint, using the anon key from the client
        // config and the session's own token. The app still holds that token locally.
        BattleApiClient.request("POST", client.getConfig().getString("supabaseUrl") + "/auth/v1/logout", null,
            client.getConfig().getString("supabaseAnonKey"), session.accessToken);
        click(activity, "Delete account and data");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(activity);
        // On failure the session is kept, the sign-in screen does not appear and the session-ended
        // toast is shown.
        assertNotNull(activity.session);
        assertNull(findOrNull(activity.root, "Run. Conquer. Defend."));
        assertEquals("Not signed in or the session has ended.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Sends an authenticated plans request with the given token. Any response that does not throw
     * counts as 200; otherwise the code carried by CodedException is returned, for example 401
     * once the token has ended.
     */
    private static int refusal(Session session) throws Exception {
        try {
            BattleApiClient.request("GET", TestSupport.server().baseUrl() + "/api/plans?battleView=native",
                null, null, session.accessToken);
            return 200;
        } catch (CodedException error) {
            return error.code;
        }
    }
}
