// Stand-in for an immutable-list helper: copies a list into an unmodifiable one.
package collection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ImmutableLists {
    public static List copyOf(List list) {
        return Collections.unmodifiableList(new ArrayList<Object>(list));
    }
}
