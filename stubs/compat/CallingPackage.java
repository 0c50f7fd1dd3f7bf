// Stand-in for a context helper: the package name used for app-op checks.
package compat;

import android.content.Context;

public final class CallingPackage {
    public static String get(Context context) {
        return context.getOpPackageName();
    }
}
