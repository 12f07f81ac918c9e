package app.notify;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import app.util2.LogTag;

/**
 * Debug builds: keeps the app's log in rotating files under files/watchdog/ while enabled, so a
 * problem that happened before the support-tool collection started can still be read.
 */
public final class LogWatchdog {

    public static final LogWatchdog instance = new LogWatchdog();

    private static final String TAG = LogTag.buildTag(LogWatchdog.class);

    private Process logcat;

    private LogWatchdog() {
    }

    /** Starts writing when enabled (and not yet running); stops when not enabled. */
    public synchronized void start(boolean enabled, Context context) {
        if (!enabled) {
            stop();
            return;
        }
        if (logcat != null) {
            return;
        }
        File dir = new File(context.getFilesDir(), "watchdog");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "Cannot create " + dir);
            return;
        }
        try {
            // logcat itself rotates: 4 files of 512 KB.
            logcat = new ProcessBuilder("logcat", "-v", "threadtime",
                    "-f", new File(dir, "log.txt").getAbsolutePath(), "-r", "512", "-n", "4")
                    .redirectErrorStream(true).start();
        } catch (IOException e) {
            Log.e(TAG, "Cannot start logcat: " + e.getMessage());
        }
    }

    public synchronized void stop() {
        if (logcat != null) {
            logcat.destroy();
            logcat = null;
        }
    }
}
