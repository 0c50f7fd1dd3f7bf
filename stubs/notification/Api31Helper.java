// Stand-in for API 31 notification calls: actions do not require authentication.
package notification;

import android.app.Notification;

public final class Api31Helper {
    public static void setAuthenticationRequired(Notification.Action.Builder builder) {
        builder.setAuthenticationRequired(false);
    }
}
