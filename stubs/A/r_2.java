// Stand-in for a custom credential: a type string plus its data bundle.
package A;

import android.os.Bundle;

public final class r_2 {
    public final String a;
    public final Bundle b;

    public r_2(String type, Bundle data) {
        this.a = type;
        this.b = data;
    }
}
