// Stand-in for a loader info entry: live data holding the loader (l) and its observer (n).
package P;

import androidx.lifecycle.q_2;

public class a_2 extends q_2 {
    public Loader l;
    public LoaderObserver n;
}
