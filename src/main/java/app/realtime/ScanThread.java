/*
 * Runs one scan on its own thread and turns the scanner's callbacks into counts, reports,
 * notifications and saved preferences. getOrCreate builds or reuses the single instance and sets
 * the static scanMode and scanner; run then calls prepareScan, startScan and showScanResult in
 * that order. prepareScan resets the counters, marks the manual scan as running in shared
 * preferences, and, unless startByScan is set, holds a wake lock and starts and binds the guard
 * service. The ScanCallback fills the counters while startScan blocks on scanLock until onFinish,
 * and showScanResult saves the totals and undoes what prepareScan set up.
 */
package app.realtime;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.util.Log;

import app.prilavan.PackageRecord;
import com.pelsavio.tmmssuite.antimalware.scan.GuardService;
import com.pelsavio.tmmssuite.antimalware.ui.PrivacyEntity;
import com.pelsavio.tmmssuite.background.work.SendAppUsagesWork;
import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.hybridpatternsupport.antimalware.scan.ScanAgent;
import com.pelsavio.tmmssuite.hybridpatternsupport.antimalware.scan.ScanUIInterface;
import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.tracker.FireBaseTracker;
import com.pelsavio.tmmssuite.util.ExpiredNotification;
import com.pelsavio.tmmssuite.util.RobinUtils;
import com.pelsavio.tmmssuite.util.ServiceNotification4Ongoing;

import java.util.Date;

import app.billing.BillingSecurityManager;
import app.notification.ScanNotifier;
import app.pattern.ApprovalDetails;
import app.pattern.ScanResultDatabase;
import app.prefs2.AppPrefs;
import app.prefs2.ScanPrefs;
import app.scan.ScanResultDb;
import app.scan.ScanTarget;
import app.scan.ScanUtils;
import app.scanhistory.PrivacyApprovedStore;
import app.util2.LogTag;
import app.util2.PermissionHelper;
import org.greenrobot.eventbus.EventBus;
import scan.ScanMessage;
import overlay.OverlayDetector;
import scan.task.MarsEngineManager;
import scan.task.PatternInitializer;
import update.UpdateManager;

public class ScanThread extends Thread {

    private static final String TAG = LogTag.buildTag(ScanThread.class);

    /**
     * Changed only through setScanning; nothing in this class sets it during a run.
     */
    private static boolean scanning = false;
    /**
     * Static and overwritten by every getOrCreate call, even when the running instance is reused,
     * so isAppScan and isPackageScan follow the latest call; 1 and 3 are app scans and 2 is a
     * package scan.
     */
    private static int scanMode;
    private static ScanThread instance = null;

    /**
     * Replaced with a new agent only when getOrCreate builds a new instance.
     */
    private static ScanAgent scanner = null;
    /**
     * appCount counts onMessage calls, threatCount counts onProgress calls, and skippedCount
     * counts targets that filter did not find in the approved store; prepareScan zeroes all three.
     */
    private int appCount = 0;
    private int threatCount = 0;
    private int skippedCount = 0;
    private String currentItem = "";
    private boolean cancelled = false;
    private Context context = null;
    private boolean startByScan = false;

    /**
     * Created once and reused by later scans; it is acquired in prepareScan only when startByScan
     * is false, and released in showScanResult if held.
     */
    private static PowerManager.WakeLock wakeLock = null;
    private static Intent serviceIntent = null;
    /**
     * Set on the main thread by serviceConnection and read by the scan thread after it waits on
     * messengerLock.
     */
    private Messenger messenger = null;
    private final Object messengerLock = new Object();
    private final Object scanLock = new Object();
    /**
     * Guarded by scanLock; onFinish sets it and waitForScan loops until it is true.
     */
    private boolean scanFinished = false;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "ServiceConnection onServiceConnected");

            // Assigning and notifying under the lock wakes prepareScan, which waits on
            // messengerLock until the messenger exists.
            synchronized (messengerLock) {
                messenger = new Messenger(service);
                messengerLock.notify();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            messenger = null;
        }
    };

    /**
     * An inner class, so the callbacks update this thread's counters and use its context directly.
     */
    public class ScanCallback implements app.scan.ScanCallback {

        /**
         * A target found in the approved store has its real leak data moved into that store, its
         * cached copy zeroed, and true returned. Any other target is cached, logged as a manual
         * scan event and counted in skippedCount, and false is returned.
         */
        @Override
        public boolean filter(ScanTarget target) {
            if(ScanReports.isIgnored(context, target)) {
                PrivacyApprovedStore store = PrivacyApprovedStore.getInstance(context);
                ApprovalDetails scanResult = target.scanResult;
                // Package scans are updated by location and app scans by packageName, matching how
                // isIgnored looked them up.
                if(target.packageScan) {
                    store.updateLeakInfo(true, target.location,
                            scanResult.leak,
                            scanResult.privacyRiskLevel);
                } else {
                    store.updateLeakInfo(false, target.packageName,
                            scanResult.leak,
                            scanResult.privacyRiskLevel);
                }
                // Zeroed after the store has the real leaks and level, so the cached record shows no
                // leaks (nor a risk level, which the result list groups by).
                target.scanResult.leakCount = 0;
                target.scanResult.privacyRiskLevel = 0;
                ScanReports.cacheResult(context, target);
                return true;
            }

            ScanReports.cacheResult(context, target);
            ScanReports.logScanEvent(context, PrivacyEntity.ScanType.MANUAL, target);
            skippedCount++;
            return false;
        }

        @Override
        public void onMessage(String item) {
            // Each message is one scanned item; it becomes the text of progress notifications and
            // adds one to appCount.
            currentItem = item;
            appCount++;
        }

        @Override
        public void onProgress(ScanTarget target, int level) {
            // Level 3 gives detection type 3 and any other level gives 2; for example, level 1
            // becomes 2.
            int detectionTypeNum = level != 3 ? 2 : 3;
            publishResult(target, detectionTypeNum);
            // Reloads the overlay detector's unsafe package list and posts a PackageRecord event
            // on the default EventBus.
            OverlayDetector.loadUnsafePackages();
            EventBus.getDefault().post(new PackageRecord("launcher_app_loaded", 0));

            // A RuntimeException from the billing cache is logged and swallowed, so threatCount is
            // still incremented.
            try {
                if (BillingSecurityManager.isInitialized()) {
                    BillingSecurityManager licenseManager = BillingSecurityManager.getInstance(context);
                    if (licenseManager != null) {
                        licenseManager.onScanResult(target);
                    }
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "Failed to update BillingSecurityManager cache");
                e.printStackTrace();
            }

            threatCount++;
        }

        @Override
        public void onFinish() {
            // Setting the flag before notify, under the same lock, lets waitForScan return even
            // when onFinish runs before the wait starts.
            synchronized (scanLock) {
                scanFinished = true;
                scanLock.notify();
            }
        }

        @Override
        public void onStart() {
            updateStatus(ScanUIInterface.ScanStatus.INIT);
            // A cancelScan that arrives after prepareScan has reset cancelled, but before the
            // scanner starts, is applied here.
            if (isCancelled()) {
                cancelScan();
            }
        }

        @Override
        public void onCancel() {

        }
    }

    private ScanThread(Context context) {
        this.context = context;
    }

    private void saveLastScanTime() {
        // Milliseconds since the epoch, stored as a decimal string.
        String currentTime = String.valueOf(new Date().getTime());
        AppPrefs.getInstance(context.getApplicationContext()).setLastScanTime(currentTime);
    }

    private void startScan() {
        Log.d(TAG, "Run scan.");
        // On true, this thread blocks until onFinish. On false, the scan is cancelled and marked
        // finished here, and run still goes on to showScanResult.
        if (scanner.startScan(new ScanCallback())) {
            waitForScan();
        } else {
            cancelScan();
            updateStatus(ScanUIInterface.ScanStatus.FINISHED);
            ScanUtils.resetScanStatus(false);
            if (startByScan) {
                ScanNotifier.clearNotifications(context);
            }
            Log.e(TAG, "Scan is not started.");
        }
    }

    public static void setScanning(boolean scanning) {
        ScanThread.scanning = scanning;
    }

    private void waitForScan() {
        synchronized (scanLock) {
            try {
                // The loop covers spurious wakeups. An interrupt ends the wait early, and run then
                // continues to showScanResult even if the scan has not finished.
                while (!scanFinished) {
                    scanLock.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void publishResult(ScanTarget target, int detectionType) {
        // detectionType is passed as the scanMode parameter of reportResult.
        ScanReports.showNotification(this.context, target);
        ScanReports.reportResult(this.context, detectionType, target);
    }

    public static ScanThread getInstance() {
        return instance;
    }

    /**
     * A new thread is built when there is none or the old one has terminated, because a Thread can
     * be started only once. An instance that is still NEW or still running is returned as it is.
     */
    public static synchronized ScanThread getOrCreate(Context context, int scanMode)
    {
        if(null == instance || (!instance.isAlive() && instance.getState() != State.NEW)) {
            boolean storagePermission = PermissionHelper.hasStorageAccess(context);

            instance = new ScanThread(context);
            scanner = ScanAgent.getOrCreate(scanMode, storagePermission);
            if (serviceIntent == null && context!=null) {
                serviceIntent = new Intent(context, GuardService.class);
            }
            // Only on API level 31 and later with scanMode 3 does a scan skip the wake lock and
            // guard service setup in prepareScan.
            instance.setStartByScan(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    scanMode == 3);
        }
        // Set on every call, so a call made during a scan changes the mode the running scan saves
        // and reports under.
        ScanThread.scanMode = scanMode;
        return instance;
    }

    public static boolean isScanning() {
        return scanning;
    }

    private void showScanResult() {
        Log.d(TAG, "Scan Finished, show scan result.");
        ScanPrefs.setScanning(false);
        ScanPrefs.init(context);
        // The first-scan alert and last scan time are updated only for app scans that were not
        // cancelled.
        if (isAppScan() && !ScanPrefs.isFirstScanAlert() && !cancelled) {
            ScanPrefs.setFirstScanAlert(true);
        }
        if(!cancelled && isAppScan()) {
            saveLastScanTime();
        }

        ScanPrefs.init(context);
        ScanPrefs.setLastScanType(scanMode);
        if (isAppScan()) {
            ScanPrefs.setMalwareCount(String.valueOf(threatCount));
            ScanPrefs.setLastThreatScanNum(appCount);
            ScanPrefs.setLastThreatStatus(getFileScanState());
        }
        if (isPackageScan()) {
            // Package scans save skippedCount as their privacy count and use it for their state.
            ScanPrefs.setPrivacyCount(String.valueOf(skippedCount));
            ScanPrefs.setLastPrivacyScanNum(appCount);
            ScanPrefs.setLastPrivacyStatus(getPackageScanState());
        }
        // Undoes the service start and bind that prepareScan performed under the same conditions.
        if (context!= null && serviceIntent != null && !isStartByScan()) {
            context.unbindService(serviceConnection);
            context.stopService(serviceIntent);
            GuardService.startByScan = false;
        }
        ServiceNotification4Ongoing.setType(ServiceNotification4Ongoing.NOTIFICATION_TYPE.NONE);
        SharedPreferences shared = context.getSharedPreferences("SCAN_AU_SHARED", 0);
        String scan_status = shared.getString("KEY_MANUAL_SCAN_STATUS", "N/A");
        Log.d(TAG, "Manual Scan_status is " + scan_status);
        // Changing "Running" to "Quit" lets the next prepareScan proceed; commit writes
        // synchronously before the scan is reported finished.
        if (scan_status.equals("Running")) {
            SharedPreferences.Editor editor = shared.edit();
            editor.putString("KEY_MANUAL_SCAN_STATUS", "Quit");
            editor.commit();
        }

        updateStatus(ScanUIInterface.ScanStatus.FINISHED);
        notifyProgress(1);
        // The license state decides which of the two ongoing notifications is shown.
        if (LicenseManager.isLicenseActive(context)) {
            ExpiredNotification.showExpiredNotification(context, 0);
        } else {
            ServiceNotification4Ongoing.showOngoingNotification(context, 0);
        }

        // Released only if held; a failure is logged so the rest of the teardown still runs.
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
            } catch (Exception e) {
                Log.w(TAG, "Try to release empty wakeLock!!");
                e.printStackTrace();
            }
        } else {
            Log.w(TAG, "wakeLock is not held");
        }

        // Uses the same scanMode, so mode 2 records skippedCount as the privacy count.
        ScanReports.updateStats(context, scanMode, appCount, threatCount, skippedCount);
        FireBaseTracker.getInstance(context).logScanFinished(scanMode, appCount, threatCount, skippedCount, cancelled);

        System.gc();

        if(isAppScan()) {
            Log.d(TAG, "Send antimalware scan result");
            SendAppUsagesWork.sendAntimalwareScanResult(context,
                    RobinUtils.getRecentDetectionFlag(context),
                    RobinUtils.getLastDetectionTime(context));
        }

        UpdateManager.startUpdateIfNeverUpdated(context);
    }

    private boolean prepareScan() {
        cancelled = false;
        appCount = 0;
        threatCount = 0;
        skippedCount = 0;
        synchronized (scanLock) {
            scanFinished = false;
        }

        SharedPreferences shared = context.getSharedPreferences("SCAN_AU_SHARED", 0);
        // A stored "Running" status means an earlier manual scan has not reached showScanResult,
        // so this call returns false and run ends without scanning; a missing key counts as
        // "Quit".
        String s_status = shared.getString("KEY_MANUAL_SCAN_STATUS", "Quit");
        if ("Running".equals(s_status)) {
            return false;
        }
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("KEY_MANUAL_SCAN_STATUS", "Running");
        editor.commit();

        ScanNotifier.clearNotifications(context);
        // The wake lock is skipped when startByScan is set. It is acquired with no timeout, so
        // only showScanResult releases it.
        if (!isStartByScan()) {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TMMS:MANUAL_SCAN");
            }
            if (wakeLock == null) {
                return false;
            } else {
                wakeLock.acquire();
            }
        }
        notifyProgress(0);
        if (context != null && serviceIntent != null && !isStartByScan()) {
            Log.d(TAG, "GuardService Set startByScan to true.");
            GuardService.startByScan = true;
            // Before API 26 a plain startService is used; later versions use
            // startForegroundService to start the service from the background.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                context.startService(serviceIntent);
            } else {
                context.startForegroundService(serviceIntent);
            }

            boolean success = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            try {
                // Waits once, with no timeout, until onServiceConnected sets the messenger; if it
                // is already set, the wait is skipped.
                synchronized (messengerLock) {
                    if (messenger == null) {
                        Log.d(TAG, "Wait for messenger creating.");
                        messengerLock.wait();
                    }
                }
                // The message with what 1 is sent only when bindService reported success and a
                // messenger exists; any exception is logged and the scan still starts.
                if (success) {
                    Log.d(TAG, "Send message to start guard service.");
                    Message msg = Message.obtain();
                    msg.what = 1;
                    if (messenger != null) {
                        messenger.send(msg);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Clears the previous results for the current mode before scanning.
        if(isAppScan()) {
            ScanResultDb.getInstance(context).clearAll();
        }
        if(isPackageScan()) {
            ScanResultDatabase.getInstance(context).clearRecords();
        }

        // Pattern initialization is only dispatched here, not awaited, before the scan starts.
        if(!MarsEngineManager.isStarted()) {
            Log.d(TAG, "MxSdk engine not started, perform initialization first");
            //start pattern initialization
            BaseApplication.getInstance().getDispatcher().perform(new PatternInitializer());
        }
        return true;
    }

    public void updateStatus(ScanUIInterface.ScanStatus status) {
        if (scanner != null) {
            scanner.notifyStatus(status);
        }
    }

    /**
     * Does nothing until getOrCreate has created a scanner.
     */
    public void setUiInterface(ScanUIInterface uiInterface) {
        if (scanner != null) {
            scanner.addListener(uiInterface);
        }
    }

    // last argument of showNotification: 1 for app scan, 2 for package scan
    public void notifyProgress(int level) {

        if ((isPackageScan() && skippedCount == 0) &&
                (isAppScan() && threatCount == 0) &&
                level == 1) {
            ScanMessage message = new ScanMessage();
            ScanNotifier.showNotification(context, message, 2, 1);
        } else {
            // Each mode posts its own notification with the current item: package scans count
            // skippedCount and app scans threatCount. The level is 0 from prepareScan and 1 from
            // showScanResult.
            if (isPackageScan()) {
                ScanMessage message = new ScanMessage();
                message.setItem(currentItem);
                message.setCount(skippedCount);
                ScanNotifier.showNotification(context, message, level, 2);
            }

            if (isAppScan()) {
                ScanMessage message = new ScanMessage();
                message.setItem(currentItem);
                message.setCount(threatCount);
                ScanNotifier.showNotification(context, message, level, 1);
            }
        }
    }

    public void setStartByScan(boolean startByScan) {
        this.startByScan = startByScan;
    }

    /**
     * Calls removeListener, detaching the given interface from the scanner.
     */
    public void setResultInterface(ScanUIInterface uiInterface) {
        if (scanner != null) {
            scanner.removeListener(uiInterface);
        }
    }

    public boolean isStartByScan() {
        return this.startByScan;
    }

    public void cancelScan() {
        // prepareScan resets this flag, so a cancel made before run starts is discarded; later
        // cancels are seen by onStart and by the state getters.
        cancelled = true;
        ScanPrefs.setScanning(false);
        if (scanner != null) {
            scanner.cancelScan();
        }
        Log.d(TAG, "Scan cancelled.");
    }

    // 0: nothing found, 1: detected, 2: interrupted
    public int getPackageScanState() {
        int scanState = 0;

        // Cancellation wins: a cancelled package scan with skippedCount 5 reports 2.
        if (cancelled) {
            scanState = 2;
        } else if (isPackageScan() && skippedCount!=0) {
            scanState = 1;
        }
        return scanState;
    }

    // 0: nothing found, 1: detected, 2: interrupted
    public int getFileScanState() {
        int scanState = 0;

        // Uses the same order as getPackageScanState: a finished app scan with threatCount 3
        // reports 1, and one with threatCount 0 reports 0.
        if (cancelled) {
            scanState = 2;
        } else if (isAppScan() && threatCount!=0) {
            scanState = 1;
        }
        return scanState;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public boolean isPackageScan() {
        return scanMode == 2;
    }

    public boolean isAppScan() {
        return scanMode == 1 || scanMode == 3;
    }

    @Override
    public void run() {
        Log.d(TAG, "ScanThread starts to scan.");
        // When prepareScan returns false, run returns without scanning or calling showScanResult.
        if (!prepareScan()) {
            return;
        }

        startScan();
        showScanResult();

        Log.d(TAG, "ScanThread finished.");
    }

    /**
     * Only forwards notifyProgress to the scanner; the scanner itself is kept.
     */
    public void releaseScanner() {
        if (scanner != null) {
            scanner.notifyProgress();
        }
    }
}
