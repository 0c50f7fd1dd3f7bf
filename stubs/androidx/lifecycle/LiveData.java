// Stand-in for live data: data holds the value (NOT_SET while unset), activeCount the number of
// active observers.
package androidx.lifecycle;

public class LiveData {
    public static final Object NOT_SET = new Object();

    public volatile Object data = NOT_SET;
    public int activeCount;
}
