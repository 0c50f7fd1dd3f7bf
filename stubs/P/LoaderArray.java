// Stand-in for an int-keyed sparse array: a keys, b values, c size.
package P;

import java.util.Arrays;

public final class LoaderArray {
    public int[] a = new int[0];
    public Object[] b = new Object[0];
    public int c;

    void clear() {
        Arrays.fill(b, null);
        c = 0;
    }
}
