// Stand-in for a view model base class; a() is called when the store drops the model.
package androidx.lifecycle;

public abstract class B_2 {
    public void a() {
    }
}
