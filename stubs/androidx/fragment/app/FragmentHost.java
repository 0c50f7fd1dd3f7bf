// Stand-in for a fragment host: g is the host context.
package androidx.fragment.app;

import android.content.Context;

public class FragmentHost {
    public Context g;
}
