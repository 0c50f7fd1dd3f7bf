/*
 * Stand-in for image-view styleable ids: index 0 source, 1 fallback source, 2 tint, 3 tint mode.
 * The fallback source has no separate attribute here, so it reuses android:src.
 */
package c;

public final class a_2 {
    public static final int[] e = {
        android.R.attr.src, android.R.attr.src, android.R.attr.tint, android.R.attr.tintMode
    };
}
