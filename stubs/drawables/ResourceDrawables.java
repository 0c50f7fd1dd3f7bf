// Stand-in for a drawable loader: resolves a drawable resource through the context's theme.
package drawables;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class ResourceDrawables {
    public static Drawable getDrawable(Context context, int resId) {
        return context.getDrawable(resId);
    }
}
