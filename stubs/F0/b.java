// Stand-in for an immutable-list helper: copies a list into an unmodifiable one.
package F0;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class b {
    public static List h0(List list) {
        return Collections.unmodifiableList(new ArrayList<Object>(list));
    }
}
