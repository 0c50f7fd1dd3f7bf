// Stand-in for a drawable loader: resolves a drawable resource through the context's theme.
package d;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class a_2 {
    public static Drawable a(Context context, int resId) {
        return context.getDrawable(resId);
    }
}
