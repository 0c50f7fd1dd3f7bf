// Stand-in for view-model factory keys: VIEW_MODEL_KEY is the creation-extras key for the model's
// store key.
package androidx.lifecycle;

public final class ViewModelKeys {
    public static final Object VIEW_MODEL_KEY = new Object();
}
