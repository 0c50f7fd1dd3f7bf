/*
 * Stand-in for a permission checker: a permission counts as granted (0) only when the process
 * holds it and its app op, if any, is allowed; -1 means denied, -2 denied by app op.
 */
package compat;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public final class PermissionChecker {
    public static int checkSelfPermission(Context context, String permission) {
        int uid = Process.myUid();
        if (context.checkPermission(permission, Process.myPid(), uid) == PackageManager.PERMISSION_DENIED) {
            return -1;
        }
        String op = AppOpsManager.permissionToOp(permission);
        if (op == null) {
            return 0;
        }
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        if (appOps == null) {
            return -2;
        }
        int mode = appOps.checkOpNoThrow(op, uid, context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED ? 0 : -2;
    }
}
