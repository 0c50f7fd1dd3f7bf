// Stand-in for tint information: a tint list and a tint mode, either may be null.
package drawables;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

public class TintInfo {
    public ColorStateList tintList;
    public PorterDuff.Mode tintMode;
}
