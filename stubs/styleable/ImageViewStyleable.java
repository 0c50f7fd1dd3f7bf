/*
 * Stand-in for image-view styleable ids: index 0 source, 1 fallback source, 2 tint, 3 tint mode.
 * The fallback source has no separate attribute here, so it reuses android:src.
 */
package styleable;

public final class ImageViewStyleable {
    public static final int[] ATTRS = {
        android.R.attr.src, android.R.attr.src, android.R.attr.tint, android.R.attr.tintMode
    };
}
