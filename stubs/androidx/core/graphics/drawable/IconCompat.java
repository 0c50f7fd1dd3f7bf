/*
 * Stand-in for an icon-compat holder: a is the type (-1 platform Icon, 1 bitmap, 2 resource,
 * 3 data, 4 uri, 5 adaptive bitmap, 6 adaptive bitmap uri), b the payload, e/f the resource id or
 * data offset and length, tintList/tintMode the tint list and mode, j the resource package.
 */
package androidx.core.graphics.drawable;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.net.Uri;

public class IconCompat {
    public static final PorterDuff.Mode k = PorterDuff.Mode.SRC_IN;

    public int a = -1;
    public Object b;
    public int e;
    public int f;
    public ColorStateList tintList;
    public PorterDuff.Mode tintMode = k;
    public String j;

    private IconCompat(int type) {
        this.a = type;
    }

    // A resource icon without a known package: an empty package means the app's own package.
    public static IconCompat a(int resId) {
        IconCompat icon = new IconCompat(2);
        icon.e = resId;
        icon.b = "";
        return icon;
    }

    public int b() {
        if (a == 2) {
            return e;
        }
        throw new IllegalStateException("called getResId() on " + this);
    }

    public Uri c() {
        if (a == 4 || a == 6) {
            return Uri.parse((String) b);
        }
        throw new IllegalStateException("called getUri() on " + this);
    }
}
