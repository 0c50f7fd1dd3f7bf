// Stand-in for a fragment manager: host, parent fragment and lifecycle callbacks dispatcher.
package androidx.fragment.app;

import app.net.BattleApiClient;

public class FragmentManager {
    public FragmentHost host;
    public Fragment parent;
    public final BattleApiClient lifecycleCallbacksDispatcher = new BattleApiClient(this);
}
