// Stand-in for an API exception that carries a failure status.
package e0;

import com.google.android.gms.common.api.Status;

public class e_2 extends Exception {
    public e_2(Status status) {
        super(String.valueOf(status));
    }
}
