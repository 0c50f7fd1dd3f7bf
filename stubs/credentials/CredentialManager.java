/*
 * Stand-in for a credential manager. The account comes from the system property
 * credentials.googleAccount; the ID token is an unsigned JWT of the form
 * base64url({"alg":"none","typ":"JWT"}).base64url({"email":...,"nonce":...}). with no padding.
 * Results and errors are delivered through the given executor.
 */
package credentials;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public final class CredentialManager {
    private final int mode;

    public CredentialManager(int mode) {
        this.mode = mode;
    }

    public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal signal, Executor executor, CredentialCallback callback) {
        if (signal != null && signal.isCanceled()) {
            executor.execute(() -> callback.onError(new GetCredentialCancellationException("Request was cancelled.")));
            return;
        }
        String nonce = null;
        boolean found = false;
        for (Object option : request.credentialOptions) {
            if (option instanceof GetGoogleIdOption) {
                found = true;
                nonce = ((GetGoogleIdOption) option).nonce;
                break;
            }
        }
        if (!found) {
            executor.execute(() -> callback.onError(new NoCredentialException("No supported credential option.")));
            return;
        }
        String account = System.getProperty("credentials.googleAccount");
        if (account == null || account.trim().isEmpty()) {
            executor.execute(() -> callback.onError(new NoCredentialException("No credential available.")));
            return;
        }
        final String token;
        try {
            Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
            String header = "{\"alg\":\"none\",\"typ\":\"JWT\"}";
            // The payload holds only email and nonce. A real Google ID token also carries issuer,
            // audience, subject and expiry claims and a Google signature, none of which this stub
            // produces.
            String payload = new JSONObject().put("email", account.trim()).put("nonce", nonce).toString();
            token = enc.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "."
                    + enc.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".";
        } catch (Exception e) {
            executor.execute(() -> callback.onError(new NoCredentialException(e.getMessage())));
            return;
        }
        Bundle data = new Bundle();
        data.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN", token);
        GetCredentialResponse response = new GetCredentialResponse(new CustomCredential("com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL", data));
        executor.execute(() -> callback.onResult(response));
    }
}
