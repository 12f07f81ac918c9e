/*
 * Checks whether one app-op is allowed for this app's own uid and package by calling
 * AppOpsManager.checkOpNoThrow through reflection, and separately tests the device manufacturer
 * against a fixed vendor name. Both methods are static and independent, and the app-op check
 * returns false whenever the uid lookup or the reflective call fails.
 */
package app.util2;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.lang.reflect.Method;

public class AppOpsChecker {

    @RequiresApi(Build.VERSION_CODES.Q)
    public static boolean isAppOpAllowed(Context context) {
        // Zero is the value AppOpsManager uses for MODE_ALLOWED, and any other mode returned by
        // the call counts as not allowed.
        final int APPOP_ALLOWED = 0;
        final int APPOP_CODE = 10021;
        final String COMMAND_CHECK_OP_NO_THROW = "checkOpNoThrow";
        int uid;
        try {
            // The uid comes from this app's own package; if that lookup fails, the method reports
            // not allowed without checking the op.
            uid = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        try {
            // Checked through reflection since the op code is not part of the public API
            Method method = appOps.getClass().getMethod(
                    COMMAND_CHECK_OP_NO_THROW,
                    int.class, int.class, String.class);
            // The cast unboxes the Integer that invoke returns. Any reflection failure, such as a
            // missing method or an exception thrown by the call, is caught below and yields false.
            return (int) method.invoke(appOps, APPOP_CODE, uid, context.getPackageName()) == APPOP_ALLOWED;
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isXiaomiDevice() {
        // Comparing from the literal means a null Build.MANUFACTURER gives false instead of
        // throwing, and any capitalisation matches.
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

}
