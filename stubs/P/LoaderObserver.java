// Stand-in for a loader observer: c tells whether data has been delivered.
package P;

public class LoaderObserver {
    public boolean c;
}
