/*
 * Watches download locations for newly arrived APK files and hands each one to a background scan.
 * setupWatchPaths builds the watch set. On Android Q and later it uses either a FileObserver on
 * the primary Download folder (when sBrowserPresent) or a MediaStore observer thread. Before Q it
 * uses a FileObserver on the public Downloads directory, and in both cases it adds the secondary
 * volume's Download folder when one exists. startMonitoring and stopMonitoring switch these
 * watchers on and off and move state through Starting, Running, Stopping and Standby, while every
 * event passes isScanAllowed and then scanApk. restartMonitor and watchStoragePermission rebuild
 * the whole set, the latter once storage access is granted.
 */
package app.realtime;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.pelsavio.frc.RemoteConfigMgr;
import com.pelsavio.tmmssuite.core.app.BaseApplication;
import app.task.Monitor;
import com.pelsavio.tmmssuite.featurecontrol.FeatureController;
import com.pelsavio.tmmssuite.util.DisabledFeaturesNotificationVisibility;
import com.pelsavio.tmmssuite.hybridpatternsupport.antimalware.scan.ScanAgent;

import actions.ActionRunner;
import app.match.ConfigKeys;
import app.prefs.ScanPrefs;
import app.util.BrowserFinder;
import app.util2.PermissionHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DownloadMonitor {

    private static final String TAG = "TMMS.DownloadMonitor";
    /**
     * Columns read back from the MediaStore Downloads query: the modified time, in seconds, tells
     * repeated notifications apart, and the display name is used to rebuild the file path.
     */
    private static final String[] PROJECTION_COLUMNS = new String[]{
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.DISPLAY_NAME
    };
    private final Context context;
    /**
     * FileObservers created by setupWatchPaths; they are stopped and cleared before each rebuild
     * so an old set never keeps delivering events next to a new one.
     */
    private final ArrayList<PathObserver> watchers = new ArrayList<>();
    /**
     * Set by setupWatchPaths from BrowserFinder; on Q and later it chooses between the
     * FileObserver and MediaStore paths, and it decides whether the extra package folder on the
     * secondary volume is watched.
     */
    public boolean sBrowserPresent = false;

    /**
     * Written only by this class: Starting and Running by startMonitoring, Stopping and Standby by
     * stopMonitoring, and Standby by setupWatchPaths when a secondary volume is found.
     */
    private Monitor.State state = Monitor.State.Unknown;
    /**
     * Non-null only on Q and later without sBrowserPresent; a fresh thread is built on each setup
     * because a HandlerThread can be started only once.
     */
    private MediaStoreObserver mediaStoreObserver;
    /**
     * Keeps watchStoragePermission to one AppOps listener at a time; reset when that listener sees
     * access granted.
     */
    private boolean storagePermissionWatching = false;

    public DownloadMonitor(Context context) {
        this.context = context;
    }

    /**
     * Synchronized on the class, so a restart from the permission listener cannot interleave with
     * another. Reuses the instance registered under ConfigKeys.downloadMonitor or creates one,
     * then stops, rebuilds, re-registers and starts it; stopping first releases the old observers
     * before setupWatchPaths replaces them.
     */
    public static synchronized void restartMonitor() {
        BaseApplication app = BaseApplication.getInstance();
        ActionRunner actions = app.getActionRunner();
        DownloadMonitor scanner = (DownloadMonitor) actions.get(ConfigKeys.downloadMonitor);
        if (scanner == null) {
            scanner = new DownloadMonitor(app);
        }
        scanner.stopMonitoring();
        scanner.setupWatchPaths();
        actions.put(ConfigKeys.downloadMonitor, scanner);
        scanner.startMonitoring();
    }

    /**
     * Checks four gates in order (THREAT_SCAN feature, the rtScan preference, ScanAgent started,
     * the remote switch) and logs only the first that fails. Called on every observer event, so a
     * change to any gate takes effect without restarting the monitor.
     */
    private boolean isScanAllowed() {
        String msg = null;
        if (!FeatureController.isFeatureEnabled(context, FeatureController.Feature.THREAT_SCAN)) {
            msg = "Realtime Scan is disabled since no license, return";
        } else if (!ScanPrefs.getInstance().getBoolean(ScanPrefs.rtScan)) {
            msg = "Realtime Scan is disabled, return";
        } else if (!ScanAgent.isStarted()) {
            msg = "Realtime Scan hasn't been started, return";
        } else if (!RemoteConfigMgr.getInstance().isRealtimeScanEnabled()) {
            msg = "Realtime Scan is disabled remotely, return";
        }
        if (msg != null) {
            Log.d(TAG, msg);
            return false;
        }
        return true;
    }

    /**
     * Names a single FileObserver event bit for logging; a mask with more than one bit set matches
     * no case and is logged as its decimal number.
     */
    private String eventName(int event) {
        switch (event) {
            case FileObserver.MODIFY:
                return "MODIFY";
            case FileObserver.ACCESS:
                return "ACCESS";
            case FileObserver.ATTRIB:
                return "ATTRIB";
            case FileObserver.CLOSE_WRITE:
                return "CLOSE_WRITE";
            case FileObserver.CLOSE_NOWRITE:
                return "CLOSE_NOWRITE";
            case FileObserver.OPEN:
                return "OPEN";
            case FileObserver.MOVED_FROM:
                return "MOVED_FROM";
            case FileObserver.MOVED_TO:
                return "MOVED_TO";
            case FileObserver.CREATE:
                return "CREATE";
            case FileObserver.DELETE:
                return "DELETE";
            case FileObserver.DELETE_SELF:
                return "DELETE_SELF";
            case FileObserver.MOVE_SELF:
                return "MODIFY_SELF";
        }
        return String.valueOf(event);
    }

    public void setupWatchPaths() {
        // Tears down any previous FileObservers and MediaStore thread first, so calling
        // setupWatchPaths again does not leave duplicate watchers registered.
        for (PathObserver watcher : watchers) {
            watcher.stopWatching();
        }
        watchers.clear();
        if (mediaStoreObserver != null) {
            mediaStoreObserver.quitSafely();
            mediaStoreObserver = null;
        }

        sBrowserPresent = BrowserFinder.isSBrowserInstalled(context);
        // The mask is MOVED_TO only, so a FileObserver fires when a file is moved into the folder,
        // not when one is written there in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (sBrowserPresent) {
                watchers.add(new PathObserver("/storage/emulated/0/Download", FileObserver.MOVED_TO));
                Log.d(TAG, "Added monitor path /storage/emulated/0/Download for SBrowser");
            } else {
                // Created but not started; startMonitoring starts it, and only then does
                // onLooperPrepared register the ContentObserver.
                mediaStoreObserver = new MediaStoreObserver();
                Log.d(TAG, "Prepared MediaStore observer thread for /storage/emulated/0/Download");
            }
        } else {
            @SuppressWarnings("deprecation")
            File downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // When shared storage is unavailable the method returns here, skipping the
            // secondary-volume paths and leaving state unchanged.
            if (downloadFolder == null) {
                return;
            }
            watchers.add(new PathObserver(downloadFolder.getPath(), FileObserver.MOVED_TO));
            Log.d(TAG, "Added monitor path " + downloadFolder.getPath());
        }

        // Also watch the Download folder on the secondary storage volume
        File[] files = context.getApplicationContext().getExternalFilesDirs(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDirs lists the primary volume at index 0; index 1 is the first secondary
        // volume and is null while it is not mounted.
        if (files.length > 1 && files[1] != null) {
            // Cuts the app-specific suffix to reach the volume root, e.g.
            // "/storage/ABCD-1234/Android/data/<pkg>/files/Download" becomes "/storage/ABCD-1234".
            String path = files[1].getPath().split("/Android/data")[0];
            String extra = path + "/Download";
            watchers.add(new PathObserver(extra, FileObserver.MOVED_TO));
            Log.d(TAG, "Added monitor path " + extra);
            // Without sBrowserPresent, the download folder inside the package directory named in
            // the path is watched on that volume as well.
            if (!sBrowserPresent) {
                String chrome = path + "/Android/data/com.android.chrome/files/Download";
                watchers.add(new PathObserver(chrome, FileObserver.MOVED_TO));
                Log.d(TAG, "Added monitor path " + chrome + " for Chrome");
            }
            // Standby is set here only when a secondary volume exists; otherwise state keeps its
            // earlier value until startMonitoring.
            state = Monitor.State.Standby;
        }
    }

    /**
     * Accepts only a non-empty path ending in ".apk" (case-sensitive) that names an existing
     * regular file; anything else is logged and dropped. Each accepted file is scanned on its own
     * new thread, so observer callbacks return at once.
     */
    public void scanApk(String path) {
        String msg = null;
        if (TextUtils.isEmpty(path)) {
            msg = "Cannot find apk file, finish scan";
        } else if (!path.endsWith(".apk")) {
            msg = "Not apk file, return";
        } else {
            final File apk = new File(path);
            if (!apk.isFile()) {
                Log.d(TAG, "This is not a file: " + path);
                return;
            }
            final ScanAgent agent = ScanAgent.create(1, true);
            Log.d(TAG, "Start scanning for " + path);
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // When BrowserFinder has no download entry for the file, the scan waits
                        // one second and then runs; the lookup is not repeated after the wait.
                        if (BrowserFinder.queryDownloadEntry(apk.getAbsolutePath()) == null) {
                            Thread.sleep(1000);
                        }
                        agent.scanFile(apk);
                    } catch (InterruptedException e) {
                        // An interrupt during the wait abandons the scan of this file.
                        e.printStackTrace();
                    }
                }
            }).start();
            return;
        }
        Log.d(TAG, msg);
    }

    /**
     * Starts every FileObserver and, if prepared, the MediaStore thread; it must follow
     * setupWatchPaths each time because that thread can be started once. Returns false and stays
     * in Standby only when neither exists, e.g. a pre-Q device with no Downloads directory and no
     * secondary volume.
     */
    public boolean startMonitoring() {
        state = Monitor.State.Starting;
        for (PathObserver watcher : watchers) {
            watcher.startWatching();
        }

        if (mediaStoreObserver != null) {
            Log.d(TAG, "Start media store observer thread");
            mediaStoreObserver.start();
        } else if (watchers.isEmpty()) {
            state = Monitor.State.Standby;
            return false;
        }
        state = Monitor.State.Running;
        return true;
    }

    /**
     * Registers an AppOps listener for external-storage writes on this package; the flag and
     * synchronized keep repeated calls from adding a second listener. When a change leaves storage
     * access granted, the listener unregisters itself, refreshes the disabled-features
     * notification, clears the flag and calls restartMonitor.
     */
    public synchronized void watchStoragePermission() {
        if (storagePermissionWatching) {
            return;
        }
        try {
            Log.d(TAG, "Start storage permission monitor");
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            final AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            appOps.startWatchingMode(AppOpsManager.OPSTR_WRITE_EXTERNAL_STORAGE, app.packageName,
                    new AppOpsManager.OnOpChangedListener() {

                        @Override
                        public void onOpChanged(String op, String packageName) {
                            // Mode changes that still leave access denied are ignored, and the
                            // listener stays registered.
                            if (PermissionHelper.hasStorageAccess(context)) {
                                appOps.stopWatchingMode(this);

                                DisabledFeaturesNotificationVisibility.getInstance(context).updateStatus();
                                // Cleared before restartMonitor, so a later call to
                                // watchStoragePermission can register again.
                                storagePermissionWatching = false;
                                Log.d(TAG, "Detected storage permission enabled, restart download monitor");
                                restartMonitor();
                            }
                        }
                    });
            storagePermissionWatching = true;
        } catch (PackageManager.NameNotFoundException ignored) {
            Log.d(TAG, "Could not start storage permission monitor");
        }
    }

    /**
     * Stops the FileObservers but keeps them in the list, so startMonitoring can resume them; the
     * MediaStore thread is quit and dropped, so getting a new one needs setupWatchPaths. Always
     * returns true.
     */
    public boolean stopMonitoring() {
        state = Monitor.State.Stopping;
        for (PathObserver watcher : watchers) {
            watcher.stopWatching();
        }
        if (mediaStoreObserver != null) {
            mediaStoreObserver.quitSafely();
            mediaStoreObserver = null;
        }
        state = Monitor.State.Standby;
        return true;
    }

    /**
     * FileObserver bound to one directory; joins that directory with each reported name and passes
     * the result to scanApk.
     */
    public class PathObserver extends FileObserver {

        private final String path;

        @SuppressWarnings("deprecation")
        public PathObserver(@NonNull String path, int mask) {
            super(path, mask);
            this.path = path;
        }

        @Override
        public synchronized void onEvent(int event, @Nullable String file_name) {
            // A null name means the event concerns the watched directory itself; it is logged with
            // the event masked to ALL_EVENTS and not scanned.
            if (file_name == null) {
                Log.d(TAG, "path is null, skip this " + eventName(event & ALL_EVENTS));
                return;
            }
            if (!isScanAllowed()) {
                return;
            }
            // E.g. "/storage/emulated/0/Download" and "a.apk" give
            // "/storage/emulated/0/Download/a.apk".
            String attr = String.format("%s/%s", path, file_name);
            Log.d(TAG, "path=" + attr + ", event=" + eventName(event));

            scanApk(attr);
        }
    }

    /**
     * HandlerThread whose looper hosts a ContentObserver on the MediaStore Downloads table.
     * lastFileName and lastDateModified hold the last file handed to scanApk, so repeated change
     * notifications for one download scan it once.
     */
    private class MediaStoreObserver extends HandlerThread {

        public int lastDateModified;
        public String lastFileName;
        /**
         * volatile because it is set on this thread in onLooperPrepared and cleared by quitSafely
         * from the caller's thread.
         */
        private volatile ContentObserver observer;

        @Override
        public boolean quitSafely() {
            if (observer != null) {
                context.getContentResolver().unregisterContentObserver(observer);
                observer = null;
            }
            return super.quitSafely();
        }

        public MediaStoreObserver() {
            super("mediastore-observer-thread");
        }

        @RequiresApi(Build.VERSION_CODES.Q)
        @Override
        protected void onLooperPrepared() {
            Log.d(TAG, "Register download content observer");
            ContentResolver resolver = context.getContentResolver();
            resolver.registerContentObserver(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    true, observer = new ContentObserver(new Handler()) {

                        @Override
                        public void onChange(boolean selfChange) {
                            // Changes flagged as self-originated are skipped, as is everything
                            // while a scan gate is closed.
                            if (!isScanAllowed() || selfChange) {
                                return;
                            }
                            Log.d(TAG, "MediaStore download table has been changed");
                            String msg = null;
                            try {
                                // Selects APK names not starting with ".pending-" modified in the
                                // last 30 seconds, newest first. E.g. at 1,700,000,030,000 ms the
                                // bound is (1,700,000,030,000 − 30,000) / 1000 = 1,700,000,000 s.
                                @SuppressLint("Recycle")
                                Cursor cursor = context.getContentResolver().query(
                                        MediaStore.Downloads.EXTERNAL_CONTENT_URI, PROJECTION_COLUMNS,
                                        MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ? AND " +
                                                MediaStore.MediaColumns.DISPLAY_NAME + " NOT LIKE ? AND " +
                                                MediaStore.MediaColumns.DATE_MODIFIED + " >= ?",
                                        new String[]{
                                                "%.apk",
                                                ".pending-%",
                                                String.valueOf((System.currentTimeMillis() - 30 * 1000) / 1000)
                                        }, MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
                                if (cursor == null) {
                                    msg = "Cursor is null, return";
                                    return;
                                }
                                // No matching row, e.g. the change was a non-APK file or an older
                                // one, so nothing is scanned.
                                if (!cursor.moveToNext()) {
                                    cursor.close();
                                    return;
                                }
                                // Only the newest matching row is read.
                                String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                                int dateModified = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED));
                                if (TextUtils.isEmpty(fileName)) {
                                    msg = "No file name, return";
                                    cursor.close();
                                    return;
                                }
                                // A different name or a different modified time counts as a new
                                // download. E.g. "a.apk" at 1000 followed by "a.apk" at 1000 is
                                // skipped, while "a.apk" at 1005 is scanned again.
                                if (!fileName.equals(lastFileName) || lastDateModified != dateModified) {
                                    Log.d(TAG, "Found downloaded file: " + fileName + ", added on "
                                            + new SimpleDateFormat("MM-dd'T'HH:mm:ss", Locale.JAPAN).format(new Date(dateModified * 1000L)));
                                    // Rebuilds the path from the display name under the fixed
                                    // primary Download folder; scanApk then requires that file to
                                    // exist.
                                    scanApk("/storage/emulated/0/Download/" + fileName);
                                    // Recorded right after scanApk returns, which is immediate
                                    // because the scan runs on its own thread.
                                    lastFileName = fileName;
                                    lastDateModified = dateModified;
                                } else {
                                    msg = "This file has been scanned, ignore";
                                    cursor.close();
                                    return;
                                }
                                cursor.close();
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                                // Only this message is swallowed; any other
                                // IllegalArgumentException is rethrown on the observer thread.
                                if (e.getMessage().contains("Volume external_primary not found")) {
                                    msg = "Skip this temporary exception at system start-up";
                                } else {
                                    throw e;
                                }
                            } finally {
                                // Logs whichever reason was set, including on the early returns
                                // above.
                                if (msg != null) {
                                    Log.d(TAG, msg);
                                }
                            }
                        }
                    });
        }
    }
}
