// Stand-in for view-model factory keys: b is the creation-extras key for the model's store key.
package androidx.lifecycle;

public final class C_2 {
    public static final Object b = new Object();
}
