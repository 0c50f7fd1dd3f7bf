// Stand-in for a loader view model: keeps loader infos by id; clearing drops them all.
package P;

import androidx.lifecycle.B_2;

public class c_2 extends B_2 {
    public final LoaderArray c = new LoaderArray();

    @Override
    public void a() {
        c.clear();
    }
}
