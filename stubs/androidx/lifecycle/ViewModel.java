// Stand-in for a view model base class; clear() is called when the store drops the model.
package androidx.lifecycle;

public abstract class ViewModel {
    public void clear() {
    }
}
