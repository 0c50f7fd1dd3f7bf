// Stand-in for a fragment: i() returns the manager it belongs to.
package androidx.fragment.app;

public class Fragment {
    private final C_2 manager;

    public Fragment(C_2 manager) {
        this.manager = manager;
    }

    public C_2 i() {
        return manager;
    }
}
