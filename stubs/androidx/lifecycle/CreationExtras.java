// Stand-in for view-model creation extras: EMPTY is the shared empty instance, map its key/value
// map.
package androidx.lifecycle;

import java.util.Collections;
import java.util.Map;

public final class CreationExtras {
    public static final CreationExtras EMPTY = new CreationExtras(Collections.emptyMap());

    public final Map<Object, Object> map;

    private CreationExtras(Map<Object, Object> map) {
        this.map = map;
    }
}
