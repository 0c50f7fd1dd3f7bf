// Stand-in for a resources helper: the lock guarding shared resource lookups.
package res;

public final class ResourcesHelper {
    public static final Object LOCK = new Object();
}
