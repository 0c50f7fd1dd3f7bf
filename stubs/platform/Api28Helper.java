// Stand-in for API 28 calls: a platform icon's resource package and an action's semantic action.
package platform;

import android.app.Notification;
import android.graphics.drawable.Icon;

public final class Api28Helper {
    public static String getResPackage(Object icon) {
        return ((Icon) icon).getResPackage();
    }

    public static void setSemanticAction(Notification.Action.Builder builder) {
        builder.setSemanticAction(Notification.Action.SEMANTIC_ACTION_NONE);
    }
}
