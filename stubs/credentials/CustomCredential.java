// Stand-in for a custom credential: a type string plus its data bundle.
package credentials;

import android.os.Bundle;

public final class CustomCredential {
    public final String type;
    public final Bundle data;

    public CustomCredential(String type, Bundle data) {
        this.type = type;
        this.data = data;
    }
}
