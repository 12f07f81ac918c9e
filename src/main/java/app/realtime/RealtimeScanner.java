/*
 * Runs realtime scans of installed packages and reacts to their results. startPackageScan records
 * the package name and, on a new thread, resolves its PackageInfo and asks ScanAgent to scan it
 * with a type built from the realtime and privacy preferences. ScanResultListener receives the
 * outcomes. It clears the scanning notification, records counters and history through ScanReports,
 * moves the "Running" status in SCAN_AU_SHARED to "Quit" and opens the matching alert activity.
 * markRealtimeRunning writes that same status key unless UpdateManager reports an update in
 * progress.
 */
package app.realtime;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.pelsavio.tmmssuite.antimalware.ui.PrivacyEntity;
import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.core.bus.TmBus2;
import com.pelsavio.tmmssuite.featurecontrol.FeatureController;
import com.pelsavio.tmmssuite.util.ExpiredNotification;

import java.io.File;

import app.notification.BigTextNotifier;
import app.billing.BillingSecurityManager;
import scan.ScanMessage;
import app.prefs.ScanPrefs;
import app.prefs2.AppPrefs;
import app.scan.ScanListener;
import app.scan.ScanTarget;
import app.scanhistory.PrivacyApprovedStore;
import app.util2.LogTag;
import app.util2.PermissionHelper;
import overlay.OverlayDetector;
import preferences.PreferenceManager2;
import resources.PrefKeys;
import events.PackageStateEvent;
import update.UpdateManager;
import com.pelsavio.tmmssuite.hybridpatternsupport.antimalware.scan.ScanAgent;

public class RealtimeScanner {

    private static final String TAG = LogTag.buildTag(RealtimeScanner.class);
    /**
     * Static and reassigned by every clearRunningStatus call, so it is shared by all instances.
     */
    private static SharedPreferences scanPrefs = null;
    private Context context;
    /**
     * Written by startPackageScan before its worker thread starts and read by onPackageReceived on
     * that thread.
     */
    private String packageName = "";
    private PackageInfo packageInfo = null;
    /**
     * Leading text of each alert's info string "<prefix><threatName> | <path>", e.g. threat "T" at
     * "/sdcard/a.apk" gives " T | /sdcard/a.apk".
     */
    private static String infoPrefix =  " " ;

    public RealtimeScanner(Context context) {
        this.context = context;
    }

    private static void clearNotification(Context context) {
        ExpiredNotification.cancel(context, 0);
    }

    /**
     * Moves the status to "Quit" only when it reads "Running"; a missing key reads as "N/A" and is
     * left alone. commit writes synchronously, so the change is stored before the method returns.
     */
    private static void clearRunningStatus(Context context) {
        scanPrefs = context.getSharedPreferences(
                "SCAN_AU_SHARED", Context.MODE_PRIVATE);
        String statusStr = scanPrefs.getString("KEY_REALTIME_SCAN_STATUS", "N/A");
        Log.d(TAG, "Realtime Scan_status is " + statusStr);
        if (statusStr.equals("Running")) {
            SharedPreferences.Editor editor = scanPrefs.edit();
            editor.putString("KEY_REALTIME_SCAN_STATUS", "Quit");
            editor.commit();
        }
    }

    /**
     * Any failure, including an unknown package, yields null, and onPackageReceived then stops
     * before notifying.
     */
    private PackageInfo getPackageInfo(Context context, String pkgName) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;

        try {
            packageInfo = packageManager.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
        } catch (Exception e) {
            Log.e(TAG, "Fail to find the path of " + pkgName + "Exception: " + e);
            return null;
        }
        return packageInfo;
    }

    /**
     * True only when the realtime preference, the PRIVACY_SCAN feature and an active, connected or
     * connecting network all hold; no active network gives false.
     */
    public static boolean isRealtimeScanReady(Context context) {
        boolean scanOnConfig = AppPrefs.getInstance(context.getApplicationContext()).isRtScan();
        boolean scanOnFeature = FeatureController.isFeatureEnabled(context,
                FeatureController.Feature.PRIVACY_SCAN);
        ConnectivityManager manager = (ConnectivityManager) context.
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        boolean netAvailable = (info != null && info.isConnectedOrConnecting());
        boolean realtimeScanReady = scanOnConfig && scanOnFeature &&
                netAvailable;
        return realtimeScanReady;
    }

    /**
     * The result means "quit": true while an update runs, with no status written; otherwise it
     * writes "Running" synchronously and returns false.
     */
    public static boolean markRealtimeRunning(Context context) {
        if (UpdateManager.isUpdating()) {
            Log.w(TAG, "AU is running when we want to start realtime scan, quit realtime scan");
            return true;
        }
        SharedPreferences prefs = context.getSharedPreferences("SCAN_AU_SHARED",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String descr = "Running";
        editor.putString("KEY_REALTIME_SCAN_STATUS", descr);
        editor.commit();
        return false;
    }

    public static boolean isPrivacyScanEnabled(Context context) {
        return AppPrefs.getInstance(context.getApplicationContext()).isPrivacyRtScan();
    }

    /**
     * Runs on the thread from startPackageScan; a package that cannot be resolved is dropped
     * before the started notification is shown.
     */
    private void onPackageReceived() {
        packageInfo = getPackageInfo(context, packageName);
        Log.i(TAG, "RealTime scan receive " + packageName + " installed.");

        if (packageInfo == null) {
            return;
        }

        BigTextNotifier.notifyScanStarted(context);
        // Bit 1 is set when rtScan is on and bit 2 when privacyRtScan is on; both give 3, and with
        // neither the scan is still requested with 0.
        int scanType = 0;

        PreferenceManager2 prefs = ScanPrefs.getInstance();
        if (prefs.getBoolean(ScanPrefs.rtScan)) {
            scanType |= 1;
        }
        if (prefs.getBoolean(ScanPrefs.privacyRtScan)) {
            scanType |= 2;
        }
        boolean hasStoragePermission = PermissionHelper.hasStorageAccess(context);
        ScanAgent.create(scanType, hasStoragePermission).scanPackage(context, packageName);
    }

    /**
     * Each launch helper starts its alert activity by class name from a non-activity context,
     * which needs FLAG_ACTIVITY_NEW_TASK; EXCLUDE_FROM_RECENTS keeps the alert out of the recents
     * list.
     */
    private static void launchMalwareAlert(Context context, ScanTarget target) {
        String info = infoPrefix + target.threatName + " | " + target.path;
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.setClassName(context.getPackageName(),
                "com.pelsavio.tmmssuite.antimalware.scan.RealtimeAlert");
        intent.putExtra("MalwarePackageInfo", info);
        intent.putExtra("MalwarePackageName", target.packageName);
        context.startActivity(intent);
    }

    //Show the realtime fake alert
    public static void launchFakeAlert(Context context, ScanTarget target) {
        //Show the alert page for fake applications
        String info = infoPrefix + target.threatName + " | " + target.path;
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.setClassName(context.getPackageName(),
                "com.pelsavio.tmmssuite.antimalware.scan.RealtimeAlert4Fake");
        intent.putExtra("FakePackageInfo", info);
        intent.putExtra("FakePackageName", target.packageName);
        //Pass the realAppUrl
        if (!TextUtils.isEmpty(target.scanResult.realAppUrl)) {
            intent.putExtra("realAppUrl", target.scanResult.realAppUrl);
        }
        // Each URL extra is added only when non-empty, so the activity sees a missing extra rather
        // than an empty string.
        if (!TextUtils.isEmpty(target.scanResult.realAppUrlWeb)) {
            intent.putExtra("realAppUrlWeb", target.scanResult.realAppUrlWeb);
        }
        context.startActivity(intent);

    }

    /**
     * Passes only the history id returned by ScanReports.logScanEvent, not the threat text.
     */
    private static void launchPrivacyAlert(Context context, long historyId) {
        Log.d(TAG, "show Alert Page for Privacy Realtime scan");
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.setClassName(context.getPackageName(),
                "com.pelsavio.tmmssuite.antimalware.scan.RealTimeAlert4Privacy");
        intent.putExtra("history_id", historyId);
        context.startActivity(intent);
    }

    /**
     * Sends the file's absolute path instead of a package name; onFileThreatFound has already set
     * target.path to target.location.
     */
    private static void launchFileAlert(Context context, ScanTarget target, File file) {
        String info = infoPrefix + target.threatName + " | " + target.path;
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.setClassName(context.getPackageName(),
                "com.pelsavio.tmmssuite.antimalware.scan.RealtimeAlert4File");
        intent.putExtra("MalwarePackageInfo", info);
        intent.putExtra("MalwareFilePath", file.getAbsolutePath());
        context.startActivity(intent);
    }

    /**
     * Builds a ScanMessage for the path with entity type 1 and rescan off and passes it to
     * BigTextNotifier.showBigTextNotification; it only shows a notification.
     */
    static private void enqueueScan(Context context, String path) {

        ScanMessage msg = new ScanMessage();
        int entityType = 1;
        msg.setPath(path);
        msg.setEntityType(entityType);
        msg.setRescan(false);
        BigTextNotifier.showBigTextNotification(context, msg);
    }

    /**
     * Returns at once; the PackageInfo lookup and the scan run on a new thread.
     */
    public void startPackageScan(final String pkgName) {
        packageName = pkgName;
        new Thread() {
            @Override
            public void run() {
                onPackageReceived();
            }
        }.start();
    }

    /**
     * Every callback clears the scanning notification, updates counters through ScanReports and
     * moves the running status to "Quit"; they differ in the alert shown, the bus event and
     * whether SCAN_RESULT is refreshed.
     */
    public static class ScanResultListener implements ScanListener {
        private Context context;

        public ScanResultListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClean(ScanTarget t) {
            // Ends the scanning notification first; the result notification is not shown while it
            // holds the slot.
            clearNotification(context);

            // Only file scans show the per-path notification; package scans skip it.
            if (!t.packageScan) {
                enqueueScan(context, t.path);
            }

            //Add to scan History
            ScanReports.updateCounters(context, t);
            clearRunningStatus(context);
            String pkgName = t.packageName;
            TmBus2.getDefault().postEvent(new PackageStateEvent(pkgName, 1));
        }

        /**
         * Reports the result and informs billing before any alert; isFake chooses the fake-app
         * alert over the malware alert. After the shared cleanup it refreshes SCAN_RESULT and
         * reloads OverlayDetector's unsafe package list.
         */
        @Override
        public void onThreatFound(ScanTarget t) {
            ScanReports.reportResult(context, 1, t);
            BillingSecurityManager billing = BillingSecurityManager.getInstance(context);
            // getInstance may return null, and then the billing step is skipped.
            if (billing != null) {
                billing.onScanResult(t);
            }

            if (t.isFake) {
                launchFakeAlert(context, t);
            } else {
                launchMalwareAlert(context, t);
            }

            clearNotification(context);

            ScanReports.updateCounters(context, t);

            clearRunningStatus(context);

            BaseApplication app = BaseApplication.getInstance();
            app.getActionRunner().get(PrefKeys.SCAN_RESULT).refresh();

            OverlayDetector.loadUnsafePackages();

            String pkgName = t.packageName;
            TmBus2.getDefault().postEvent(new PackageStateEvent(pkgName, 1));
        }

        @Override
        public void onFileThreatFound(ScanTarget t, File file) {
            ScanReports.reportResult(context, 1, t);
            BillingSecurityManager billing = BillingSecurityManager.getInstance(context);
            if (billing != null) {
                billing.onScanResult(t);
            }

            // The alert text is built from target.path, so it is replaced with location first; the
            // change stays on the caller's ScanTarget. Unlike onThreatFound, no bus event is
            // posted and nothing is refreshed.
            t.path = t.location;
            launchFileAlert(context, t, file);

            clearNotification(context);

            ScanReports.updateCounters(context, t);

            clearRunningStatus(context);

        }

        @Override
        public boolean onPrivacyResult(ScanTarget t) {

            // Approved results are stored under the file path or package name, with the leaks and
            // the risk level before the level is cleared. The result is then reported as clean,
            // and true is returned.
            if (ScanReports.isIgnored(context, t)) {
                // A package scan is keyed by t.location and any other scan by t.packageName.
                PrivacyApprovedStore.getInstance(context)
                        .updateLeakInfo(t.packageScan, t.packageScan ? t.location : t.packageName, t.scanResult.leak, t.scanResult.privacyRiskLevel);
                // Cleared after being stored, so onClean and its counters see level 0.
                t.scanResult.privacyRiskLevel = 0;
                onClean(t);
                return true;
            }

            // Every result not ignored is logged whatever its level; the returned id feeds the
            // alert below.
            long realtimeDetectionId = ScanReports.logScanEvent(context,
                    PrivacyEntity.ScanType.REALTIME, t);

            // Only risk level 3 (high) opens an alert; other levels are just recorded.
            if (t.scanResult.privacyRiskLevel == 3) {
                launchPrivacyAlert(context, realtimeDetectionId);
            }

            clearNotification(context);

            ScanReports.updateCounters(context, t);

            clearRunningStatus(context);

            TmBus2.getDefault().postEvent(new PackageStateEvent(t.packageName, 1));

            BaseApplication app = BaseApplication.getInstance();
            app.getActionRunner().get(PrefKeys.SCAN_RESULT).refresh();
            // False tells the caller the result was kept as a privacy finding rather than reported
            // clean.
            return false;
        }
    }

}
