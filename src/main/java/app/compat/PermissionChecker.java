/*
 * Checks a permission in two stages. First comes the platform check for a pid and uid. Then, if
 * the permission maps to an app op, that op is noted through AppOpsManagerCompat for a package.
 * The result is PERMISSION_GRANTED, PERMISSION_DENIED, or PERMISSION_DENIED_APP_OP when the op is
 * not allowed. checkPermission tests the current Binder caller, and checkOwnPermission tests this
 * process.
 */
package app.compat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Process;

import androidx.core.app.AppOpsManagerCompat;

public final class PermissionChecker {
    public static int checkPermission(Context context, String permission) {
        String opPackageName = null;
        // The package name is known only when the caller is this process; otherwise it is resolved
        // from the uid below.
        if (Binder.getCallingPid() == Process.myPid()) {
            opPackageName = context.getPackageName();
        }
        return checkPermissionForUid(context, permission, Binder.getCallingPid(), Binder.getCallingUid(), opPackageName);
    }

    public static int checkPermissionForUid(Context context, String permission, int pid, int uid, String packageName) {
        if (context.checkPermission(permission, pid, uid) == PackageManager.PERMISSION_DENIED) {
            return PackageManager.PERMISSION_DENIED;
        }
        String opString = AppOpsManagerCompat.permissionToOp(permission);
        if (opString == null) {
            return PackageManager.PERMISSION_GRANTED;
        }
        String opPackageName = packageName;
        if (opPackageName == null) {
            String[] packages = context.getPackageManager().getPackagesForUid(uid);
            // A uid with no packages is denied.
            if (packages == null || packages.length <= 0) {
                return PackageManager.PERMISSION_DENIED;
            }
            // For a shared uid, the first listed package is used.
            opPackageName = packages[0];
        }
        return AppOpsManagerCompat.noteProxyOpNoThrow(context, opString, opPackageName) != AppOpsManagerCompat.MODE_ALLOWED
                ? androidx.core.content.PermissionChecker.PERMISSION_DENIED_APP_OP : PackageManager.PERMISSION_GRANTED;
    }

    public static int checkOwnPermission(Context context, String permission) {
        return checkPermissionForUid(context, permission, Process.myPid(), Process.myUid(), context.getPackageName());
    }
}
