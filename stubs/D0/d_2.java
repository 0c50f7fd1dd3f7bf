// Stand-in for a Google ID token credential: reads the ID token out of a credential data bundle.
package D0;

import android.os.Bundle;

public final class d_2 {
    public final String c;

    private d_2(String idToken) {
        this.c = idToken;
    }

    public static d_2 a(Bundle data) {
        String token = data == null ? null
                : data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN");
        if (token == null) {
            throw new IllegalArgumentException("Bundle has no ID token.");
        }
        return new d_2(token);
    }
}
