/*
 * Robolectric tests of the Continue with Google button on the sign-in screen. The system property
 * credentials.googleAccount selects the account the credential manager returns, and clearAccount
 * removes it after each test so the next one starts without a credential. The tests check a
 * successful sign-in that persists across launches, the red error line when no credential exists,
 * and refusal of a token made for another nonce.
 */
package se.lorrara.thebattle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static se.lorrara.thebattle.TestSupport.*;

import android.widget.Button;
import android.widget.TextView;

import app.battle.data.CompatHolder;
import app.net.BattleApiClient;
import credentials.CredentialManager;
import credentials.GetCredentialRequest;
import credentials.GetGoogleIdOption;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {
    /**
     * The button label, with its spaced "G" prefix, is matched in full.
     */
    private static final String GOOGLE = "G   Continue with Google";

    @After
    public void clearAccount() {
        System.clearProperty("credentials.googleAccount");
    }

    @Test
    public void continueWithGoogleSignsInAsTheAccountAndStoresTheSession() {
        String email = newEmail();
        System.setProperty("credentials.googleAccount", email);
        MainActivity a = signInScreen();
        click(a, GOOGLE);
        find(a.root, "Battlegrounds");
        assertEquals(email, a.session.email);
        // A second launch must restore the same access token, so the session was stored and not
        // only held in memory.
        MainActivity again = launch();
        assertEquals(a.session.accessToken, again.session.accessToken);
    }

    @Test
    public void withoutAnAccountTheRedLineSaysSoAndTheButtonIsEnabledAgain() {
        MainActivity a = signInScreen();
        click(a, GOOGLE);
        assertEquals("No credential available.", redLine(a.root).getText().toString());
        assertTrue(find(a.root, GOOGLE).isEnabled());
        assertNull(a.session);
    }

    @Test
    public void aTokenForAnotherNonceIsRefused() throws Exception {
        System.setProperty("credentials.googleAccount", newEmail());
        MainActivity a = signInScreen();
        Button google = find(a.root, GOOGLE);
        TextView message = redLine(a.root);
        // The button is disabled by hand so that re-enabling it after the refusal can be observed.
        google.setEnabled(false);
        // The app sends raw nonce "sent", but the token carries the hash of another one.
        BattleApiClient callback = new BattleApiClient(new CompatHolder(a, google, message), "sent", 3);
        ((CredentialManager) a.sessionClient.state).getCredentialAsync(a,
            new GetCredentialRequest(List.of(new GetGoogleIdOption(BattleApiClient.sha256Hex("other")))),
            null, Runnable::run, callback);
        settle(a);
        assertEquals("Nonce mismatch", message.getText().toString());
        assertTrue(google.isEnabled());
        assertNull(a.session);
    }
}
