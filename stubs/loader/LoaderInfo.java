// Stand-in for a loader info entry: live data holding the loader and its observer.
package loader;

import androidx.lifecycle.LiveData;

public class LoaderInfo extends LiveData {
    public Loader loader;
    public LoaderObserver observer;
}
