// Stand-in for a component activity; invalidateMenu() refreshes the activity's options menu.
package androidx.activity;

import android.app.Activity;

public class ComponentActivity extends Activity {
    public static void invalidateMenu(ComponentActivity activity) {
        activity.invalidateOptionsMenu();
    }
}
