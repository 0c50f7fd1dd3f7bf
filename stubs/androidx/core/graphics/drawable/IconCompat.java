/*
 * Stand-in for an icon-compat holder: type is -1 platform Icon, 1 bitmap, 2 resource, 3 data,
 * 4 uri, 5 adaptive bitmap or 6 adaptive bitmap uri; data the payload; resIdOrOffset and
 * dataLength the resource id or data offset and length; tintList/tintMode the tint list and mode;
 * resPackage the resource package.
 */
package androidx.core.graphics.drawable;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.net.Uri;

public class IconCompat {
    public static final PorterDuff.Mode DEFAULT_TINT_MODE = PorterDuff.Mode.SRC_IN;

    public int type = -1;
    public Object data;
    public int resIdOrOffset;
    public int dataLength;
    public ColorStateList tintList;
    public PorterDuff.Mode tintMode = DEFAULT_TINT_MODE;
    public String resPackage;

    private IconCompat(int type) {
        this.type = type;
    }

    // A resource icon without a known package: an empty package means the app's own package.
    public static IconCompat createWithResource(int resId) {
        IconCompat icon = new IconCompat(2);
        icon.resIdOrOffset = resId;
        icon.data = "";
        return icon;
    }

    public int getResId() {
        if (type == 2) {
            return resIdOrOffset;
        }
        throw new IllegalStateException("called getResId() on " + this);
    }

    public Uri getUri() {
        if (type == 4 || type == 6) {
            return Uri.parse((String) data);
        }
        throw new IllegalStateException("called getUri() on " + this);
    }
}
