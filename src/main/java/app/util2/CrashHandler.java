/*
 * Installs itself as the process-wide default uncaught-exception handler. For each crash it logs
 * the printed stack trace, picks the first matching branch by exception type and platform version,
 * and then kills the process. Unrecoverable engine errors set a ScanPrefs flag and stop three
 * services. Accessibility-node and file-observer failures are killed immediately by their own
 * helpers. Any other crash dumps recent logcat to Crashlytics and records the exception only if
 * the user opted in. init must run before a crash so that appContext is set for the service-stop
 * path.
 */
package app.util2;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.DeadSystemException;
import android.os.FileObserver;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pelsavio.tmmssuite.antimalware.facility.RecursiveDirObserver;
import com.pelsavio.tmmssuite.core.error.TmmsClassUnloadedError;
import com.pelsavio.tmmssuite.error.TmmsUnrecoverableError;
import com.pelsavio.tmmssuite.service.NetworkCommunicationService;
import com.pelsavio.tmmssuite.service.TmmsSuiteService;
import com.pelsavio.tmmssuite.supporttool.service.BackendService;

import app.prefs2.ScanPrefs;
import scan.task.MarsEngineManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ConcurrentModificationException;
import java.util.concurrent.TimeUnit;

/**
 * Handles uncaught exceptions: logs them, reports them to Crashlytics when
 * allowed and kills the process.
 */

public class CrashHandler implements java.lang.Thread.UncaughtExceptionHandler {
    public static final String TAG = LogTag.buildTag(CrashHandler.class);

    private static CrashHandler instance;
    /**
     * This is set only by init and read only when stopping services; it stays null until init
     * runs.
     */
    private Context appContext;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private boolean handleAccessibilityCrash(Throwable e) {
        // Matches only an ArrayIndexOutOfBoundsException on API 26 or later whose stack has an
        // AccessibilityNodeInfo frame. The first such frame kills the process here, and the true
        // result makes uncaughtException return without reporting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && e instanceof ArrayIndexOutOfBoundsException) {
            for (StackTraceElement trace : e.getStackTrace()) {
                if (trace.getClassName().equals(AccessibilityNodeInfo.class.getCanonicalName())) {
                    Log.e(TAG, "Accessibility Service issue in Android O; Restart whole process");
                    android.os.Process.killProcess(android.os.Process.myPid());
                    return true;
                }
            }
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.P)
    private boolean handleFileObserverCrash(Throwable e) {
        // This mirrors the accessibility check for API 28 and below: a
        // ConcurrentModificationException with a FileObserver or RecursiveDirObserver frame kills
        // the process here.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                e instanceof ConcurrentModificationException) {
            for (StackTraceElement trace : e.getStackTrace()) {
                // Crashes inside file observers are handled by restarting the process
                if (trace.getClassName().equals(FileObserver.class.getCanonicalName()) ||
                        trace.getClassName().equals(RecursiveDirObserver.class.getCanonicalName())) {
                    Log.e(TAG, "FileObserver issue on Android <= P; Restart whole process");
                    android.os.Process.killProcess(android.os.Process.myPid());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stops the app's services.
     */
    private void stopServices(Context context) {
        Intent[] serviceIntents = new Intent[]{
                new Intent(context, TmmsSuiteService.class),
                new Intent(context, NetworkCommunicationService.class),
                new Intent(context, BackendService.class)
        };
        // Each service gets its own stopService call, so one that is not running does not prevent
        // the others from being stopped.
        for (Intent serviceIntent : serviceIntents) {
            context.stopService(serviceIntent);
        }
    }


    public void init(Context context) {
        Log.d(TAG, "init crash handler");
        appContext = context;
        // This replaces whatever default handler was installed before and does not chain to it, so
        // every uncaught exception on any thread ends in this class.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }


    /**
     * When the UncaughtExceptionHappens, it will invoke this method
     */
    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Log.e(TAG, "get uncaught Exception");

        final StringWriter stringWriter = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(stringWriter);
        // The whole printed trace, including causes, is kept as text so the DeadSystemException
        // branch below can match a wrapped occurrence by substring.
        e.printStackTrace(printWriter);
        String errInfo = stringWriter.toString();
        Log.e(TAG, "error info:" + errInfo);

        // Branch order matters because the first match wins. A RuntimeException is treated as
        // unrecoverable only while MarsEngineManager reports an engine failure; otherwise it falls
        // through to the later checks.
        if (e instanceof TmmsUnrecoverableError || (e instanceof RuntimeException && MarsEngineManager.isEngineFailed())) {
            Log.e(TAG, "Fatal: Unrecoverable Error was thrown...");
            ScanPrefs.setTmmsUnrecoverableError(true);
            stopServices(appContext);
            try {
                // The 1.5 s pause gives the stop requests time to proceed before the process is
                // killed at the end.
                TimeUnit.MILLISECONDS.sleep(1500);
            } catch (InterruptedException ee) {
                ee.printStackTrace();
            }
        } else if (e instanceof TmmsClassUnloadedError) {
            // Kill the process without reporting
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                (e instanceof DeadSystemException || (e instanceof RuntimeException && errInfo.contains("android.os.DeadSystemException")))) {
            // On API 24 and later, a dead system server, whether thrown directly or found in a
            // RuntimeException's trace, is only logged, and nothing is reported before the kill.
            Log.e(TAG, "Fatal: System is going to restart, nothing can do now");
        } else if (handleAccessibilityCrash(e)) {
            // If the crash is caused by accessibility issue, stop the exception handler
            // and restart the process.
            return;
        } else if (handleFileObserverCrash(e)) {
            // Returning early skips the final kill because the helper has already killed the
            // process.
            return;
        } else if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1)
                && e instanceof AndroidRuntimeException
                && e.getMessage() != null
                && e.getMessage().startsWith("Bad notification posted")
                && e.getMessage().contains("Couldn't expand RemoteViews for: StatusBarNotification")) {
            // Only on API 24 and 25, an AndroidRuntimeException whose message contains both
            // notification fragments is logged and killed without reporting.
            Log.e(TAG, "Fatal: Failed to post notification, restart TMMS");
        } else {
            try {
                // Dump logcat
                LogcatDumper dumper = new LogcatDumper();
                // Logcat lines go to Crashlytics as log entries before the exception is recorded.
                // An IOException from starting logcat is ignored so that recording still happens.
                dumper.dumpLogcat();
            } catch (IOException ignored) {
            }

            // Record exception
            if (ScanPrefs.isHelpImproveTmms()) {
                // The exception itself is recorded only with the user's opt-in; the logcat lines
                // above are forwarded either way.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            try {
                // This pause gives the recording time to proceed before the process is killed
                // below.
                Thread.sleep(1500);
            } catch (InterruptedException ee) {
                ee.printStackTrace();
            }
        }

        int pid = android.os.Process.myPid();
        // Every branch that reaches this point ends here; the two helper branches have already
        // killed the process and returned.
        android.os.Process.killProcess(pid);

    }
}
