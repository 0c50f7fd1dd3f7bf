// Stand-in for a drawable tint helper: applies tint info as a color filter for a drawable state.
package g;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

public final class p_2 {
    public static void c(Drawable drawable, k0_2 tint, int[] state) {
        if (tint.a == null && tint.b == null) {
            drawable.clearColorFilter();
            return;
        }
        int color = tint.a != null ? tint.a.getColorForState(state, tint.a.getDefaultColor()) : 0;
        PorterDuff.Mode mode = tint.b != null ? tint.b : PorterDuff.Mode.SRC_IN;
        drawable.setColorFilter(new PorterDuffColorFilter(color, mode));
    }
}
