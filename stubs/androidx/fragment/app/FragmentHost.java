// Stand-in for a fragment host: the host context.
package androidx.fragment.app;

import android.content.Context;

public class FragmentHost {
    public Context context;
}
