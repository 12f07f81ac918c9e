package util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.pelsavio.tmmssuite.core.app.BaseApplication;

/**
 * Facts about the running build.
 */
public class BuildInfo {

    /**
     * True for a debuggable build of the app.
     */
    public static boolean isDebug() {
        Context context = BaseApplication.getInstance();
        if (context == null) {
            return false;
        }
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
