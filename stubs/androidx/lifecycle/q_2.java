// Stand-in for live data: e holds the value (k while unset), c the number of active observers.
package androidx.lifecycle;

public class q_2 {
    public static final Object k = new Object();

    public volatile Object e = k;
    public int c;
}
