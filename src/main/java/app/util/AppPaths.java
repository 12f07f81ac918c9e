package app.util;

import android.content.Context;

import java.io.File;

/**
 * The app's private data folder (the pattern and engine files live under "Library/", the
 * databases under "databases/") and the cutoff times of history clean-up.
 */
public final class AppPaths {

    // Histories and logs older than a year are removed.
    private static final long RETENTION_MS = 365L * 24 * 60 * 60 * 1000;

    private AppPaths() {
    }

    /** The data folder with a trailing separator, so callers can append relative paths. */
    public static String getAppDataDir(Context context) {
        String dir = context.getApplicationInfo().dataDir;
        if (dir == null) {
            dir = context.getFilesDir().getParent();
        }
        return dir.endsWith(File.separator) ? dir : dir + File.separator;
    }

    public static String getAppDir(Context context) {
        return getAppDataDir(context);
    }

    public static String getDataPath(Context context) {
        return getAppDataDir(context);
    }

    public static long getNowMillis() {
        return System.currentTimeMillis();
    }

    public static long getHistoryCutoffTime() {
        return getNowMillis() - RETENTION_MS;
    }

    public static long getLogCutoffTime() {
        return getNowMillis() - RETENTION_MS;
    }
}
