// Stand-in for a fragment manager: host (t), parent fragment (v) and lifecycle dispatcher (l).
package androidx.fragment.app;

import app.net.BattleApiClient;

public class C_2 {
    public FragmentHost t;
    public Fragment v;
    public final BattleApiClient l = new BattleApiClient(this);
}
