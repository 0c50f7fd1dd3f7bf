// Stand-in for API 29 notification calls: contextual actions and bubble metadata.
package notification;

import android.app.Notification;

public final class Api29Helper {
    public static void setContextual(Notification.Action.Builder builder) {
        // Always false; the library helper passes the caller's flag.
        builder.setContextual(false);
    }

    public static void setAllowSystemGeneratedContextualActions(Notification.Builder builder, boolean allowed) {
        builder.setAllowSystemGeneratedContextualActions(allowed);
    }

    public static void setBubbleMetadata(Notification.Builder builder) {
        builder.setBubbleMetadata(null);
    }
}
