// Stand-in for a view model store: models by key.
package androidx.lifecycle;

import java.util.LinkedHashMap;

public class D_2 {
    public final LinkedHashMap<String, B_2> a = new LinkedHashMap<>();
}
