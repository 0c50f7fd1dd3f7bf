/*
 * Starts a credential sign-in. It disables the button, creates a one-time nonce, builds a
 * credential request carrying the nonce's SHA-256 hash and submits it through the client's manager
 * with a callback. Any failure while preparing or submitting re-enables the button and shows the
 * exception message in the status view so the user can try again.
 */
package app.battle.data;

import android.os.CancellationSignal;
import android.util.Base64;
import android.widget.Button;
import android.widget.TextView;

import java.security.SecureRandom;
import java.util.ArrayList;

import app.net.BattleApiClient;
import collection.ImmutableLists;
import credentials.CredentialManager;
import credentials.GetCredentialRequest;
import credentials.GetGoogleIdOption;
import se.lorrara.thebattle.MainActivity;

public final class SignInClickListener implements android.view.View.OnClickListener {
    public final MainActivity activity;
    public final android.widget.Button button;
    public final android.widget.TextView statusView;

    public SignInClickListener(MainActivity activity, android.widget.Button button, android.widget.TextView statusView) {
        this.activity = activity;
        this.button = button;
        this.statusView = statusView;
    }

    @Override
    public final void onClick(android.view.View v) {
        final MainActivity parent = this.activity;
        final android.widget.Button btn = this.button;
        btn.setEnabled(false);
        final android.widget.TextView statusField = this.statusView;
        statusField.setText("");
        BattleApiClient client = parent.sessionClient;
        CompatHolder handler = new CompatHolder(parent, btn, statusField);
        client.getClass();
        String nonce;
        GetCredentialRequest request;
        CredentialManager manager;
        try {
            // The raw nonce goes to the callback, its hash into the credential request
            byte[] randomBytes = new byte[32];
            new SecureRandom().nextBytes(randomBytes);
            // 32 bytes give a 43-character string with no '=', '+', '/' or line break.
            nonce = Base64.encodeToString(randomBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            String hashedNonce = BattleApiClient.sha256Hex(nonce);
            ArrayList candidates = new ArrayList();
            candidates.add(new GetGoogleIdOption(hashedNonce));
            request = new GetCredentialRequest(ImmutableLists.copyOf(candidates));
            manager = (CredentialManager) client.state;
        } catch (Exception exc) {
            ((Button) handler.payload).setEnabled(true);
            ((TextView) handler.head).setText(exc.getMessage());
            return;
        }
        MainActivity context = (MainActivity) client.owner;
        try {
            // The callback is dispatched through the activity's main executor. On success this
            // method leaves the button disabled; only the failure paths here re-enable it.
            manager.getCredentialAsync(context, request, new CancellationSignal(), context.getMainExecutor(), new BattleApiClient(handler, nonce, 3));
        } catch (Exception exc) {
            ((Button) handler.payload).setEnabled(true);
            ((TextView) handler.head).setText(exc.getMessage());
        }
    }
}
