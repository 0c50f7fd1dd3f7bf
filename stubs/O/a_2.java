// Stand-in for view-model creation extras: b is the shared empty instance, a its key/value map.
package O;

import java.util.Collections;
import java.util.Map;

public final class a_2 {
    public static final a_2 b = new a_2(Collections.emptyMap());

    public final Map<Object, Object> a;

    private a_2(Map<Object, Object> map) {
        this.a = map;
    }
}
