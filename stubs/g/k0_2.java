// Stand-in for tint information: a tint list and a tint mode, either may be null.
package g;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

public class k0_2 {
    public ColorStateList a;
    public PorterDuff.Mode b;
}
