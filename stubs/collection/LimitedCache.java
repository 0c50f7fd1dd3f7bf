// Stand-in for a least-recently-used cache holding at most maxSize entries.
package collection;

import java.util.LinkedHashMap;
import java.util.Map;

public class LimitedCache {
    private final LinkedHashMap<Object, Object> map;

    public LimitedCache(final int maxSize) {
        map = new LinkedHashMap<Object, Object>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
                return size() > maxSize;
            }
        };
    }

    public synchronized Object get(Object key) {
        return map.get(key);
    }

    public synchronized Object put(Object key, Object value) {
        return map.put(key, value);
    }
}
