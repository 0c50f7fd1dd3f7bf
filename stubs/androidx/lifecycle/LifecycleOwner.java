// Stand-in for a lifecycle owner marker interface.
package androidx.lifecycle;

public interface LifecycleOwner {
}
