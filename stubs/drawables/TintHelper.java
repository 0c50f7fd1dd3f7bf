// Stand-in for a drawable tint helper: applies tint info as a color filter for a drawable state.
package drawables;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

public final class TintHelper {
    public static void tintDrawable(Drawable drawable, TintInfo tint, int[] state) {
        if (tint.tintList == null && tint.tintMode == null) {
            drawable.clearColorFilter();
            return;
        }
        int color = tint.tintList != null ? tint.tintList.getColorForState(state, tint.tintList.getDefaultColor()) : 0;
        PorterDuff.Mode mode = tint.tintMode != null ? tint.tintMode : PorterDuff.Mode.SRC_IN;
        drawable.setColorFilter(new PorterDuffColorFilter(color, mode));
    }
}
