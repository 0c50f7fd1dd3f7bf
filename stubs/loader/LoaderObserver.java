// Stand-in for a loader observer.
package loader;

public class LoaderObserver {
    public boolean deliveredData;
}
