// Stand-in for a component activity; a() refreshes the activity's options menu.
package androidx.activity;

import android.app.Activity;

public class h_2 extends Activity {
    public static void a(h_2 activity) {
        activity.invalidateOptionsMenu();
    }
}
