// Stand-in for a loader view model: keeps loader infos by id; clearing drops them all.
package loader;

import androidx.lifecycle.ViewModel;

public class LoaderViewModel extends ViewModel {
    public final LoaderArray loaders = new LoaderArray();

    @Override
    public void clear() {
        loaders.clear();
    }
}
