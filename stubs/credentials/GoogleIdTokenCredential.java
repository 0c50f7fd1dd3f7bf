// Stand-in for a Google ID token credential: reads the ID token out of a credential data bundle.
package credentials;

import android.os.Bundle;

public final class GoogleIdTokenCredential {
    public final String idToken;

    private GoogleIdTokenCredential(String idToken) {
        this.idToken = idToken;
    }

    public static GoogleIdTokenCredential createFrom(Bundle data) {
        String token = data == null ? null
                : data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN");
        if (token == null) {
            throw new IllegalArgumentException("Bundle has no ID token.");
        }
        return new GoogleIdTokenCredential(token);
    }
}
