package app.compat;

import android.content.Context;
import android.os.Binder;
import android.os.Process;

import androidx.core.app.AppOpsManagerCompat;

public final class PermissionChecker {
    public static int checkPermission(Context context, String permission) {
        String opPackageName = null;
        if (Binder.getCallingPid() == Process.myPid()) {
            opPackageName = context.getPackageName();
        }
        return checkPermissionForUid(context, permission, Binder.getCallingPid(), Binder.getCallingUid(), opPackageName);
    }

    public static int checkPermissionForUid(Context context, String permission, int pid, int uid, String packageName) {
        if (context.checkPermission(permission, pid, uid) == -1) {
            return -1;
        }
        String opString = AppOpsManagerCompat.permissionToOp(permission);
        if (opString == null) {
            return 0;
        }
        String opPackageName = packageName;
        if (opPackageName == null) {
            String[] packages = context.getPackageManager().getPackagesForUid(uid);
            if (packages == null || packages.length <= 0) {
                return -1;
            }
            opPackageName = packages[0];
        }
        return AppOpsManagerCompat.noteProxyOpNoThrow(context, opString, opPackageName) != 0 ? -2 : 0;
    }

    public static int checkOwnPermission(Context context, String permission) {
        return checkPermissionForUid(context, permission, Process.myPid(), Process.myUid(), context.getPackageName());
    }
}
