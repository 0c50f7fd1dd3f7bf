// Stand-in for an int-keyed sparse array.
package loader;

import java.util.Arrays;

public final class LoaderArray {
    public int[] keys = new int[0];
    public Object[] values = new Object[0];
    public int size;

    void clear() {
        Arrays.fill(values, null);
        size = 0;
    }
}
