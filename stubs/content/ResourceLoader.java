// Stand-in for a resources-compat loader: a shared lock and themed drawable lookup.
package content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class ResourceLoader {
    public static final Object LOCK = new Object();

    public static Drawable getDrawable(Context context, int resId) {
        return context.getDrawable(resId);
    }
}
