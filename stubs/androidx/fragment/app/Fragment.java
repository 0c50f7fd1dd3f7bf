// Stand-in for a fragment: getParentFragmentManager() returns the manager it belongs to.
package androidx.fragment.app;

public class Fragment {
    private final FragmentManager manager;

    public Fragment(FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentManager getParentFragmentManager() {
        return manager;
    }
}
