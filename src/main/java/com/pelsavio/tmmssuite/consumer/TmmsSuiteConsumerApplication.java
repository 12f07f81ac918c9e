/*
 * Boots the app process and wires its background work. The constructor registers provider
 * authorities and level bounds. onCreate then runs a fixed sequence: startup checks,
 * pre-initialisation, component setup, the checkKddiEula reset, the download monitor,
 * EULA-dependent scheduling, version-upgrade handling and, last, the update trigger chosen in
 * preferences. checkStartup can stop that sequence early, so every later step assumes no pending
 * migration, no recorded unrecoverable error and loaded native libraries. Shared state is the
 * static instance, the lock-guarded power receiver and the lazily created Wi-Fi trigger, which
 * applyUpdateTrigger switches between.
 */
package com.pelsavio.tmmssuite.consumer;

import app.match.ConfigKeys;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import update.WifiUpdateTrigger;

import com.pelsavio.billingsecurity.common.BillingAppHelper;
import com.pelsavio.billingsecurity.overlaydetect.EvrivoAccessibility;
import com.pelsavio.mars.marssdk.R;
import com.pelsavio.tmmssuite.TmmsSuiteApplication;
import com.pelsavio.tmmssuite.alarmcheck.AlarmBroadcastReceiver;
import com.pelsavio.tmmssuite.alarmcheck.CheckNotificationAlarmReceiver;
import com.pelsavio.tmmssuite.antimalware.facility.DirSizeCalcThreadExecutor;
import com.pelsavio.tmmssuite.antimalware.scan.RealTimeScanReceiver;
import com.pelsavio.tmmssuite.antimalware.update.PowerConnectedReceiver;
import com.pelsavio.tmmssuite.background.work.AlarmBroadcastWork;
import com.pelsavio.tmmssuite.consumer.service.TmmsBootReceiver;
import com.pelsavio.tmmssuite.error.TmmsUnrecoverableError;
import com.pelsavio.tmmssuite.error.UnrecoverableErrorActivity;
import com.pelsavio.tmmssuite.feedback.RateDialogPopupController;
import com.pelsavio.tmmssuite.hybridpatternsupport.antimalware.scan.ScanAgent;
import com.pelsavio.tmmssuite.license.LicenseAdapter4KDDI;
import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.network.background.BackgroundNetworkStatusReceiver;
import com.pelsavio.tmmssuite.service.ECScheduler;
import com.pelsavio.tmmssuite.service.JobStore;
import com.pelsavio.tmmssuite.service.LicensePreferences;
import com.pelsavio.tmmssuite.service.NetChecker;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.ServiceConfig;
import com.pelsavio.tmmssuite.service.ServiceConstants;
import com.pelsavio.tmmssuite.service.TimeChangeReceiverForExpiration;
import com.pelsavio.tmmssuite.tracker.FireBaseTracker;
import com.pelsavio.tmmssuite.util.DisabledFeaturesNotificationVisibility;
import com.pelsavio.tmmssuite.util.ServiceNotification4Accessibility;
import com.pelsavio.tmmssuite.util.ServiceNotification4EULA;
import com.pelsavio.tmmssuite.util.VersionUtil;
import com.pelsavio.tmmssuite.wtp.accessibility.IMAccessibility;
import com.pelsavio.tmmssuite.wtp.accessibility.IMAccessibilityForMultiWindow;
import com.pelsavio.tmmssuite.wtp.browseroper.WTPService;
import com.pelsavio.tmmssuite.wtp.browseroper.accessibility.BrowserAccessibility;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import modules.ModuleKeys;

import app.analytics.AppStateHolder;
import app.level.DeviceLevel;
import app.notify.AccessibilityNotifier;
import ixvelio.RegisterBlockerAction;
import app.notify.LogWatchdog;
import app.parentalcontrol.ParentalControlPrefs;
import app.pattern.PatternUpdateSettings;
import app.pattern.ScanResultDatabase;
import app.prefs2.AppPrefs;
import app.prefs2.ScanPrefs;
import app.realtime.DownloadMonitor;
import app.realtime.FullScanLauncher;
import app.report.BitmapCacheManager;
import app.scan.ScanResultDb;
import app.scan.ScanUtils;
import app.update.pattern.PatternUpdater;
import app.util2.AppInitializer;
import app.util2.CrashHandler;
import app.util2.DebugFlags;
import app.util2.FreeTrialNotifier;
import app.util2.GuidManager;
import app.util2.LogTag;
import app.util2.NativeLibLoader;
import app.util2.PendingIntentFlags;
import app.util2.PermissionHelper;
import app.util2.ReceiverRegistrar;
import app.version.VersionInfo;
import app.whatsnew.WhatsNewManager;
import constraints.GlobalConstraints;
import resources.PrefKeys;
import scancache.ScanCacheUtils;
import support.tool.LogCollectorSettings;
import support.tool.LogFileCollector;

public class TmmsSuiteConsumerApplication extends TmmsSuiteApplication implements Configuration.Provider {
    private static final String logTag = LogTag.buildTag(TmmsSuiteConsumerApplication.class);
    /**
     * Assigned in the constructor; getInstance returns null and getAppContext throws
     * NullPointerException if called before the Application object exists.
     */
    private static TmmsSuiteConsumerApplication instance;
    /**
     * Static lock that keeps the null check and the assignment of powerReceiver together in
     * registerPowerReceiver and unregisterPowerReceiver.
     */
    private static final Object receiverLock = new Object();
    /**
     * Delay before the accessibility notification refresh posted in initComponents: 1000 * 60 * 3
     * = 180000 ms, three minutes.
     */
    protected long accessibilityCheckDelay = 1000 * 60 * 3;
    /**
     * Set from the system night-mode bits by initDarkMode and read back through isDarkMode.
     */
    private boolean darkMode;
    /**
     * Created on first use by registerWifiTrigger or unregisterWifiTrigger, then reused by both.
     */
    private WifiUpdateTrigger serviceHelper;
    /**
     * Non-null exactly while the charging receiver is registered; read and written only under
     * receiverLock.
     */
    private PowerConnectedReceiver powerReceiver = null;

    /**
     * Runs before onCreate. Maps the four provider authorities to their config keys, bounds the
     * GlobalConstraints levels from 1 to the device's maximum level, and publishes this object for
     * the static accessors.
     */
    public TmmsSuiteConsumerApplication() {
        ActionRegistry.put(ConfigKeys.SCAN_PROVIDER, "com.pelsavio.tmmssuite.oemkddi.jp.provider.scan");
        ActionRegistry.put(ConfigKeys.UPDATE_PROVIDER, "com.pelsavio.tmmssuite.oemkddi.jp.provider.update");
        ActionRegistry.put(ConfigKeys.WTP_PROVIDER, "com.pelsavio.tmmssuite.oemkddi.jp.provider.wtp");
        ActionRegistry.put(ConfigKeys.FILE_PROVIDER, "com.pelsavio.tmmssuite.oemkddi.jp.provider.file");

        GlobalConstraints.setLowLevel(1);
        GlobalConstraints.setHighLevel(DeviceLevel.getMaxLevel());

        instance = this;
    }

    @NonNull
    public static TmmsSuiteConsumerApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /**
     * Posted from initComponents to run once, accessibilityCheckDelay after startup.
     */
    private void checkAccessibilityService() {
        Log.d(logTag, "Do delayed check of Accessibility Service");
        ServiceNotification4Accessibility.refreshNotification(this);
    }

    private void updateDisabledFeaturesNotification() {
        DisabledFeaturesNotificationVisibility.getInstance(this).updateStatus();
    }

    /**
     * Posted from onCreate to run 180000 ms after startup for EULA-accepted users. Only on Android
     * 12 (S) and later and only while the license is unexpired, it reports overdue alarms and then
     * reschedules every saved alarm work.
     */
    private void scheduleAlarmWork() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!LicenseManager.isExpired(this)) {
                AlarmBroadcastWork.reportDelayedAlarms(this);
                AlarmBroadcastWork.rescheduleAll(this);
            }
        }
    }

    /**
     * The regex "\\." escapes the dot; an unescaped "." would match every character and leave an
     * empty string. For example "3.4.1.1000" becomes 3411000, which is below 3421000, so the
     * auto-scan value is read and written back through setAutoScan. An unparsable or empty version
     * leaves 0 and therefore also migrates.
     */
    private void migrateScheduleFlag(String previousVersion) {
        long previousNumber = 0;
        try {
            previousNumber = Long.parseLong(previousVersion.replaceAll("\\.", ""));
        } catch (NumberFormatException ignore) {
        }

        if (previousNumber < 3421000) {
            Log.d(logTag, "Start migrating");
            AppPrefs appPrefs = AppPrefs.getInstance(this);
            appPrefs.setAutoScan(appPrefs.isAutoScan());
        }
    }

    /**
     * Registers one receiver for both ACTION_POWER_CONNECTED and ACTION_POWER_DISCONNECTED, at
     * most once; a second call while powerReceiver is set only logs.
     */
    private void registerPowerReceiver() {
        synchronized (receiverLock) {
            String message;
            if (powerReceiver == null) {
                powerReceiver = new PowerConnectedReceiver();
                IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
                filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
                ReceiverRegistrar.register(this, powerReceiver, filter);
                message = "Register charging receiver!";
            } else {
                message = "No need to register charging receiver";
            }
            Log.d(logTag, message);
        }
    }

    /**
     * Creates the helper on first use; registerWifiCallback is requested on every call.
     */
    private void registerWifiTrigger() {
        if (serviceHelper == null) {
            serviceHelper = new WifiUpdateTrigger(this);
        }
        serviceHelper.registerWifiCallback();
    }

    /**
     * Broadcasts the legacy launcher uninstall-shortcut action with the same launch intent, name
     * and icon that createShortcut sends, so both broadcasts describe the same shortcut.
     */
    private void removeShortcut() {
        Intent addShortcutIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        Intent uninstallShortcutIntent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
        uninstallShortcutIntent.putExtra("duplicate", false);  // Don't allow duplicated shortcuts
        uninstallShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, addShortcutIntent);
        uninstallShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        uninstallShortcutIntent.putExtra(
                Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(this, com.pelsavio.tmmssuite.oemkddi.jp.R.drawable.ic_launch));  // Icon

        sendBroadcast(uninstallShortcutIntent);
    }

    /**
     * Clears the field after unregistering so a later registerPowerReceiver creates and registers
     * a fresh receiver. A call with nothing registered only logs, so unregisterReceiver is never
     * handed a null receiver.
     */
    private void unregisterPowerReceiver() {
        synchronized (receiverLock) {
            if (powerReceiver != null) {
                unregisterReceiver(powerReceiver);
                Log.d(logTag, "Unregister charging receiver!");
                powerReceiver = null;
            } else {
                Log.d(logTag, "Don't need to unregister charging receiver!");
            }
        }
    }

    /**
     * Like registerWifiTrigger, creates the helper if none exists yet, so the unregister call
     * always has an object, e.g. when mode 0 is applied on the very first start.
     */
    private void unregisterWifiTrigger() {
        if (serviceHelper == null) {
            serviceHelper = new WifiUpdateTrigger(this);
        }
        serviceHelper.unregisterWifiCallback();
    }

    /**
     * Empties the job store. On Android 8.0 (O) and later it also cancels scheduler job 10001, an
     * id outside the 0 to 9998 range given to WorkManager in getWorkManagerConfiguration.
     */
    @SuppressLint("WrongConstant")
    private void clearNetworkJobs() {
        Log.d(logTag, "Clear network jobs");
        JobStore.getInstance(this).clearAll();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(10001);
        }
    }

    /**
     * Broadcasts the legacy install-shortcut action with this package's launch intent, the app
     * name, the launcher icon and "duplicate" set to false. hasShortcut only feeds the log line;
     * its result does not decide whether the broadcast is sent.
     */
    private void createShortcut() {
        String manufacturer = Build.MANUFACTURER;
        Log.d(logTag, "createShortcut: " + manufacturer + ", hasShortcut: " + hasShortcut());

        Intent addShortcutIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        Intent uninstallShortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        uninstallShortcutIntent.putExtra("duplicate", false);  // Don't allow duplicated shortcuts
        uninstallShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, addShortcutIntent);
        uninstallShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        uninstallShortcutIntent.putExtra(
                Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(this, com.pelsavio.tmmssuite.oemkddi.jp.R.drawable.ic_launch));  // Icon

        sendBroadcast(uninstallShortcutIntent);
    }

    /**
     * An empty previous version (fresh install) returns early. Otherwise the alert flag is set
     * when the dot-stripped number is below 3431000: "3.4.2.1000" gives 3421000 and turns the
     * alert on. An unparsable version stays 0 and also turns it on.
     */
    private void updateCallBlockAlert(String previousVersion) {
        if (previousVersion.isEmpty()) {
            return;
        }
        long previousNumber = 0;
        try {
            previousNumber = Long.parseLong(previousVersion.replaceAll("\\.", ""));
        } catch (NumberFormatException ignore) {
        }
        Log.d(logTag, "Show call block alert: " + (previousNumber < 3431000));
        ScanPrefs.setShowCallblockUnavailableAlert(previousNumber < 3431000);
    }

    /**
     * Resets scan state only for upgrades from a dot-stripped number below 3401000. An empty
     * previous version returns at once, and an unparsable one counts as 0 and resets. For example
     * "3.5.0.1000" gives 3501000 and returns early.
     */
    private void resetScanData(String previousVersion) {
        if (previousVersion.isEmpty()) {
            return;
        }
        long previousNumber = 0;
        try {
            previousNumber = Long.parseLong(previousVersion.replaceAll("\\.", ""));
        } catch (NumberFormatException ignore) {
        }

        if (previousNumber >= 3401000) {
            return;
        }

        ScanPrefs.setScanning(false);
        PatternUpdater.resetUpdateState(this);
        PatternUpdater.resetUpdateTime(this);
        ScanAgent.reset();
    }

    /**
     * Queries the launcher's favorites provider for rows titled with the app name. A null cursor,
     * as ContentResolver returns when the provider cannot be reached, counts as no shortcut. The
     * cursor is closed in finally even if getCount throws.
     */
    private boolean hasShortcut() {
        Cursor cursor = getContentResolver().query(Uri.parse("content://com.android.launcher2.settings/favorites?notify=true"), new String[]{"title", "iconResource"}, "title=?", new String[]{getString(R.string.app_name)}, null);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Runs on every start with the running version and the version stored by the previous run. If
     * VersionUtil reports any post-update actions, it takes the upgrade path, ending with storing
     * the new version and flagging a reschedule. With no actions and an empty stored version, it
     * treats the start as a fresh install. resetFirstUseIfNeeded runs on every path.
     */
    protected void handleVersionUpdate(LicensePreferences prefs, NetworkJobManager njm, String currentVersion, String previousVersion) {

        List<VersionUtil.ActionsAfterUpdate> updateActions = VersionUtil.Companion.getActionsAfterUpdate(previousVersion, currentVersion);
        Log.d(logTag, "version=" + previousVersion + ", currentVersion=" + currentVersion + ", actionsAfterUpdate=" + updateActions);

        if (!updateActions.isEmpty()) {
            // The full scan needs all three: the AUTO_SCAN action, an unexpired license and an
            // accepted EULA.
            if (updateActions.contains(VersionUtil.ActionsAfterUpdate.AUTO_SCAN) && !LicenseManager.isExpired(this)) {
                if (prefs.isEulaAccepted()) {
                    Log.i(logTag, "Start Auto Scan after Version Upgrade from below 3.6.0.");
                    FullScanLauncher.runFullScan(this);
                }
            }

            ECScheduler.rescheduleAfterUpdate(this);

            // Stored network jobs are dropped; an enabled NetworkJobManager is told to reschedule
            // further down.
            clearNetworkJobs();

            // A failed legacy cache deletion is only logged; the upgrade continues.
            if (!ScanCacheUtils.deleteLegacyCache(this)) {
                Log.e(logTag, "Failed to clear Mars query cache");
            }

            ScanResultDatabase.getInstance(this).clearRecords();

            ParentalControlPrefs.getInstance().disableLegacyPassword();
            new RateDialogPopupController(this).resetReviewState();

            new LogFileCollector(this).collect();

            // Written on every upgrade, so the flag becomes false when LICENSE_TRANSITION is not
            // among the actions.
            prefs.setLicenseTransition(updateActions.contains(VersionUtil.ActionsAfterUpdate.LICENSE_TRANSITION));

            if (LicenseManager.getService(this) == LicenseAdapter4KDDI.KDDIServices.SMART_PASS) {
                prefs.setSmartPassActivated(true);
            }
            if (LicenseManager.getService(this) == LicenseAdapter4KDDI.KDDIServices.FREE_TRIAL && LicenseManager.isFreeTrialExpired(this)) {
                prefs.markFreeTrialExpired();
            }
            // What's new is initialised as for a fresh install when there is no service and first
            // use is still pending, or when the debug flag forces it.
            if ((LicenseManager.getService(this) == LicenseAdapter4KDDI.KDDIServices.NONE && ScanPrefs.isFirstUse()) || DebugFlags.isWhatsNewForced()) {
                Log.d(logTag, "Force initialize whats new controller as fresh install");
                new WhatsNewManager(this).initialize();
            }

            // Each helper compares the previousVersion argument against its own threshold, so only
            // upgrades from older numbers are affected.
            resetScanData(previousVersion);
            migrateScheduleFlag(previousVersion);
            updateCallBlockAlert(previousVersion);

            // Stored only on the upgrade path; with no update actions the stored version stays as
            // it was.
            prefs.setVersion(currentVersion);

            if (njm.isEnabled()) {
                njm.setNeedReschedule(true);
            }
            if (njm.isActivated()) {
                prefs.setActivated(true);
            }
        } else if ("".equals(previousVersion)) {
            // Reached only with no update actions and an empty stored version: what's new is
            // initialised and the parental control level is set to 1.
            new WhatsNewManager(this).initialize();
            ParentalControlPrefs.getInstance().put(ParentalControlPrefs.pcLevel, 1);
        }

        resetFirstUseIfNeeded(prefs);
    }

    /**
     * Three outcomes. With a new EULA pending, the NEW_EULA notification is shown at once. With no
     * stored time (0) or a time still ahead, an RTC alarm is set for that time. With a stored time
     * already past, the default notification is shown directly. A first call stores now + 1 hour;
     * a start after that hour finds notify < now and shows the notification.
     */
    protected void scheduleEulaNotification(LicensePreferences prefs) {
        long now = new Date().getTime();
        long notify = prefs.getEulaNotificationTime();
        if (prefs.hasNewEula()) {
            //showing notification to make user see it if there is a new EULA update.
            ServiceNotification4EULA.show(this, ServiceNotification4EULA.NOTIFICATION_TYPE.NEW_EULA);
        } else if ((notify == 0) || (notify >= now)) {
            Intent intent = new Intent("com.pelsavio.tmmssuite.EULA_NOTIFICATION");
            intent.setClass(this, AlarmBroadcastReceiver.class);
            // The action, AlarmBroadcastReceiver class and request code 0 must match the intent
            // built in cancelEulaAlarm, so that method can cancel this alarm. FLAG_UPDATE_CURRENT
            // replaces the extras of any earlier PendingIntent that matches.
            PendingIntent pendIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntentFlags.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // showing notification after 1 hour
            if (notify == 0) {
                // Persisted so later starts reuse the same deadline rather than moving it another
                // hour out.
                notify = getDefaultEulaNotificationTime();
                prefs.setEulaNotificationTime(notify);
            }
            // RTC alarms do not wake the device; a sleeping device gets the broadcast at its next
            // wake after the time.
            alarmManager.set(AlarmManager.RTC, notify, pendIntent);
        } else {
            ServiceNotification4EULA.show(this, ServiceNotification4EULA.NOTIFICATION_TYPE.DEFAULT);
        }
    }

    /**
     * Runs at most once per install: the stored flag stops later starts from repeating it. The
     * remove broadcast goes out before the create broadcast.
     */
    protected void initShortcut() {
        if (!ScanPrefs.hasAddedShortcut() && ServiceConfig.isShortcutSupported()) {
            removeShortcut();
            createShortcut();
            ScanPrefs.setHasAddShortcut(true);
        }
    }

    /**
     * Registers the browser and EvrivoAccessibility services every time, plus exactly one IM
     * accessibility class chosen by the device check in IMAccessibilityForMultiWindow.
     */
    protected void registerAccessibilityServices() {
        WTPService.registerAccessibilityService(BrowserAccessibility.class);
        WTPService.registerAccessibilityService(EvrivoAccessibility.class);
        if (IMAccessibilityForMultiWindow.isPixelFoldDevice()) {
            WTPService.registerAccessibilityService(IMAccessibilityForMultiWindow.class);
        } else {
            WTPService.registerAccessibilityService(IMAccessibility.class);
        }
    }

    /**
     * Unlike the other version helpers, an unparsable or empty string leaves Long.MAX_VALUE, so it
     * never returns true. True only for a build flavor containing "onebinary" and a dot-stripped
     * number below 3509999, e.g. "3.5.0.1000" gives 3501000 and returns true.
     */
    boolean requiresKddiEula(String previousVersion) {
        long currentNumber = Long.MAX_VALUE;
        try {
            currentNumber = Long.parseLong(previousVersion.replaceAll("\\.", ""));
        } catch (NumberFormatException ignore) {
        }
        if (DebugFlags.getBuildFlavor().contains("onebinary")) {
            if (currentNumber < 3509999L) {
                return true;
            }
        }
        return false;
    }

    /**
     * Overwrites both the realtime and manual scan status keys in SCAN_AU_SHARED with "Quit" on
     * every start, replacing whatever status an earlier process left.
     */
    protected void resetScanStatus() {
        getSharedPreferences("SCAN_AU_SHARED", MODE_PRIVATE).edit().putString("KEY_REALTIME_SCAN_STATUS", "Quit").apply();
        getSharedPreferences("SCAN_AU_SHARED", MODE_PRIVATE).edit().putString("KEY_MANUAL_SCAN_STATUS", "Quit").apply();
    }

    /**
     * The checks are ordered. SMART_PASS wins first. FREE_TRIAL then schedules both the trial
     * schedule and its notifier. Only with neither service does an enabled NetworkJobManager get
     * the default schedule; otherwise nothing is scheduled.
     */
    protected void scheduleByService(NetworkJobManager njm) {
        if (LicenseManager.getService(this).equals(LicenseAdapter4KDDI.KDDIServices.SMART_PASS)) {
            TmmsBootReceiver.scheduleSmartPass(this);
        } else if (LicenseManager.getService(this).equals(LicenseAdapter4KDDI.KDDIServices.FREE_TRIAL)) {
            ECScheduler.scheduleFreeTrial(this);
            FreeTrialNotifier.schedule(this);
        } else if (njm.isEnabled()) {
            ECScheduler.scheduleDefault(this);
        }
    }

    /**
     * Only UI_MODE_NIGHT_YES counts as dark; NIGHT_NO and NIGHT_UNDEFINED both leave darkMode
     * false.
     */
    protected void initDarkMode() {
        android.content.res.Configuration configuration = getResources().getConfiguration();
        if (configuration != null) {
            setDarkMode((configuration.uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES);
        }
    }

    /**
     * Marks first use as done when the license is unexpired, when it is an expired free trial, or
     * when prefs ask for a reset. An expired license of any other service leaves first use
     * unchanged unless that pref is set.
     */
    void resetFirstUseIfNeeded(LicensePreferences prefs) {
        if (!LicenseManager.isExpired(this) || (LicenseManager.isExpired(this) && LicenseManager.getService(this).equals(LicenseAdapter4KDDI.KDDIServices.FREE_TRIAL)) || prefs.shouldResetFirstUse()) {
            Log.d(logTag, "Force set false to first use");
            ScanPrefs.markFirstUseDone();
        }
    }

    public void setDarkMode(boolean isEnabled) {
        darkMode = isEnabled;
    }

    /**
     * Cancels scheduled jobs before showing the error screen. Starting an activity from the
     * Application context requires FLAG_ACTIVITY_NEW_TASK; CLEAR_TOP removes activities above an
     * existing instance of the error screen.
     */
    public void showUnrecoverableError() {
        JobScheduleService.cancelJobs(this);

        Intent intent = new Intent(TmmsSuiteConsumerApplication.this, UnrecoverableErrorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Allocates the bitmap cache only when the heap limit from Runtime.maxMemory is below the
     * low-memory threshold; devices with a larger heap skip it.
     */
    protected void preloadReportBitmaps() {
        if (Runtime.getRuntime().maxMemory() < ServiceConstants.getLowMemoryThreshold()) {
            Log.d(logTag, "Preload low quality bitmap for report UI in old devices");
            BitmapCacheManager.getInstance(this).allocate();
        }
    }

    /**
     * WorkManager reads this through Configuration.Provider when it initialises. Its JobScheduler
     * ids stay within 0 to 9998, outside job id 10001 that clearNetworkJobs cancels. Logging is
     * INFO in debug builds and ERROR otherwise.
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder()
                .setJobSchedulerJobIdRange(0, 9998)
                .setMinimumLoggingLevel(DebugFlags.isDebugBuild() ? Log.INFO : Log.ERROR)
                .build();
    }

    /**
     * Rebuilds the same PendingIntent as scheduleEulaNotification (same action, receiver class and
     * request code 0), because AlarmManager.cancel removes alarms whose intent matches.
     */
    protected void cancelEulaAlarm() {
        Intent intent = new Intent("com.pelsavio.tmmssuite.EULA_NOTIFICATION");
        intent.setClass(this, AlarmBroadcastReceiver.class);
        PendingIntent pendIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntentFlags.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        if (pendIntent != null) {
            Log.d(logTag, "Cancel default eula alarm for showing new eula notification");
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendIntent);
        }
    }

    /**
     * Debug builds only: loads the log-collector settings, starts the watchdog with its stored
     * enabled state, and turns the accessibility notifier off.
     */
    protected void initDebugTools(Context context) {
        if (DebugFlags.isDebugBuild()) {
            LogCollectorSettings.init(context);
            LogWatchdog.instance.start(LogCollectorSettings.isWatchdogEnabled(), context);
            AccessibilityNotifier.instance.setEnabled(context, false);
        }
    }

    /**
     * Mode 0 removes both the Wi-Fi trigger and the power receiver. Mode 1 keeps only the Wi-Fi
     * trigger and mode 2 only the power receiver; any other value changes nothing. Modes 0 and 1
     * break to the shared unregisterPowerReceiver call below. Mode 2 returns early so the receiver
     * it just registered stays registered.
     */
    public void applyUpdateTrigger(int mode) {
        switch (mode) {
            case 0:
                unregisterWifiTrigger();
                break;
            case 1:
                registerWifiTrigger();
                break;
            case 2:
                unregisterWifiTrigger();
                registerPowerReceiver();
                return;
            default:
                return;
        }
        unregisterPowerReceiver();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(logTag, "call onCreate()");

        // ScanPrefs and LicensePreferences must be ready before checkStartup, which reads the
        // migration, crash and error flags from them.
        ScanPrefs.init(this);
        LicensePreferences prefs = LicensePreferences.getInstance(this);

        // stop here when the startup checks fail
        if (!checkStartup(prefs))
            return;

        // pre-init
        preInit(prefs);

        // initialize components
        initComponents();

        // Runs before handleVersionUpdate, so it still sees the version stored by the previous run
        // rather than the one handleVersionUpdate may write.
        checkKddiEula(prefs);

        NetworkJobManager njm = NetworkJobManager.getInstance(this);

        // start download monitor
        DownloadMonitor.restartMonitor();
        Log.d(logTag, "Download monitor started monitoring.");

        // initialize components depend on eula and storage
        if (prefs.isEulaAccepted()) {
            // Everything in this branch needs an accepted EULA: directory monitoring, analytics,
            // saved alarm works, boot-time service setup and license-based scheduling.
            Log.d(logTag, "Eula is accepted.");
            // Without storage access, the download monitor registered under DOWNLOAD_MONITOR
            // watches for the permission instead. With access, a size monitor starts for each
            // external storage root, and a failure on one root is logged without stopping the
            // others.
            if (!PermissionHelper.hasStorageAccess(this)) {
                Log.d(logTag, "Storage permission is not granted, start watching storage permission.");
                ((DownloadMonitor) ActionRegistry.get(ConfigKeys.DOWNLOAD_MONITOR)).watchStoragePermission();
            } else {
                Log.d(logTag, "Storage permission is granted, start download monitor.");
                for (String externalDir : ScanUtils.getExternalStorageRoots(this)) {
                    Log.d(logTag, "externalDir: " + externalDir);
                    try {
                        DirSizeCalcThreadExecutor.getInstance().startDirSizeMonitor(externalDir, false);
                    } catch (Exception e) {
                        Log.e(logTag, "startDirSizeMonitor failed: " + e.getMessage());
                    }
                }
            }
            Log.d(logTag, "Enable Firebase Tracker.");
            FireBaseTracker.getInstance(this).setAnalyticsEnabled(true);
            AlarmBroadcastWork.loadSavedWorks(this);

            TmmsBootReceiver.initService(this, njm);
            TmmsBootReceiver.registerUpdateAlarm(this, njm);
            scheduleByService(njm);

            // The no-argument Handler binds to the looper of the calling thread, the main thread
            // in onCreate. The disabled-features notification updates after 2000 ms and the alarm
            // work after 180000 ms.
            Handler handler = new Handler();
            handler.postDelayed(this::updateDisabledFeaturesNotification, 2000);
            handler.postDelayed(this::scheduleAlarmWork, 180000);

        } else {
            // Without EULA acceptance none of the scheduling above happens; only the EULA reminder
            // is set up or shown.
            Log.d(logTag, "eula is not accepted, set or check time for EULA Notification");
            scheduleEulaNotification(prefs);
        }

        // The version handling that follows runs whether or not the EULA is accepted.
        ServiceConstants.loadResourceStrings(this);

        // Pass latest version
        handleVersionUpdate(prefs, njm, VersionInfo.getVersion(), prefs.getVersion());

        // Applied last with the timing mode from AppPrefs; applyUpdateTrigger maps 0, 1 and 2 to
        // the Wi-Fi trigger and the power receiver.
        applyUpdateTrigger(AppPrefs.getInstance(this).getUpdateTiming());
    }

    /**
     * When requiresKddiEula is true for the stored version: analytics are disabled and agreement
     * is required again. Activation and the license are cleared, with the service set to NONE. The
     * EULA alarm and ECScheduler's schedules and notifications are cancelled.
     */
    protected void checkKddiEula(LicensePreferences prefs) {
        if (requiresKddiEula(prefs.getVersion())) {
            Log.d(logTag, "Require agreement to KDDI EULA. Resetting EULA flag and deactivating.");
            FireBaseTracker.getInstance(this).setAnalyticsEnabled(false);
            prefs.setRequireEulaAgreement(true);
            prefs.setActivated(false);
            LicenseManager.setService(this, LicenseAdapter4KDDI.KDDIServices.NONE);
            prefs.clearLicense();
            cancelEulaAlarm();
            ECScheduler.cancelSchedules(this);
            ECScheduler.cancelNotifications(this);
        }
    }

    /**
     * Current time plus one hour in epoch milliseconds, e.g. 23:30 gives 00:30 of the next day;
     * Calendar carries the rollover.
     */
    protected long getDefaultEulaNotificationTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.HOUR, 1);
        return calendar.getTimeInMillis();
    }

    /**
     * ACTION_PACKAGE_ADDED broadcasts carry a package: data URI, so the filter needs the "package"
     * scheme to match them. The background-restriction receiver is registered only on Android 7.0
     * (N) and later. Time and date changes both go to the expiration receiver.
     */
    protected void registerReceivers() {
        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addDataScheme("package");
        ReceiverRegistrar.register(this, new RealTimeScanReceiver(), packageFilter);
        ReceiverRegistrar.register(this, new NetChecker(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            IntentFilter backgroundFilter = new IntentFilter();
            backgroundFilter.addAction(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED);
            ReceiverRegistrar.register(this, new BackgroundNetworkStatusReceiver(), backgroundFilter);
        }
        IntentFilter timeFilter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        timeFilter.addAction(Intent.ACTION_DATE_CHANGED);
        ReceiverRegistrar.register(this, new TimeChangeReceiverForExpiration(), timeFilter);
    }

    /**
     * GuidManager.init runs before its GUID is stored in the registry. The accessibility check is
     * deferred by accessibilityCheckDelay rather than run now.
     */
    protected void initComponents() {
        AppInitializer.init(this);
        GuidManager.init(this);
        ActionRegistry.put(ConfigKeys.GUID_KEY, GuidManager.getGuid());
        ActionRegistry.register(new PatternUpdateSettings());

        BillingAppHelper billingHelper = BillingAppHelper.getInstance();
        ActionRegistry.put(ModuleKeys.BILLING_SECURITY, billingHelper);
        ActionRegistry.put(PrefKeys.SCAN_RESULT, ScanResultDb.getInstance(this));

        ActionRegistry.register(new RegisterBlockerAction());
        registerAccessibilityServices();
        registerReceivers();
        initShortcut();
        resetScanStatus();

        // The job watchdog and the notification-check alarm are scheduled on every start that
        // reaches this point.
        JobScheduleService.scheduleWatchdog(this);
        CheckNotificationAlarmReceiver.schedule(this);

        new Handler().postDelayed(this::checkAccessibilityService, accessibilityCheckDelay);
        initDarkMode();

        preloadReportBitmaps();

        initDebugTools(this);
    }

    /**
     * Initialises the app state holder and clears the startup flag before any component is set up.
     */
    protected void preInit(LicensePreferences prefs) {
        AppStateHolder.instance.init(this);
        prefs.setStartupFlag(false);
    }

    // Returns false when the app must not continue its initialization
    protected boolean checkStartup(@NonNull LicensePreferences prefs) {
        // A pending migration is cleared and the start is abandoned, so the next start passes this
        // check.
        if (prefs.isMigrationPending()) {
            prefs.setMigrationPending(false);
            Log.d(logTag, "Going to restart TMMS for setting migration, return");
            return false;
        }

        // Debug builds show the crash toast once, then clear the flag.
        if (DebugFlags.isDebugBuild() && ScanPrefs.isTmmsCrashed()) {
            ScanPrefs.setTmmsCrashed(false);
            Toast.makeText(this, getString(com.pelsavio.tmmssuite.oemkddi.jp.R.string.tmms_crashed_abnormal, getString(R.string.app_name)), Toast.LENGTH_LONG).show();
        }

        // A recorded unrecoverable error sets RESTART_REQUIRED in the registry and shows the error
        // screen instead of continuing.
        if (ScanPrefs.isTmmsUnrecoverableError()) {
            ActionRegistry.put(ConfigKeys.RESTART_REQUIRED, true);
            showUnrecoverableError();
            return false;
        }

        // Installed before the native library load. A failed load throws TmmsUnrecoverableError
        // out of onCreate instead of returning false.
        CrashHandler.getInstance().init(this);

        if (!NativeLibLoader.loadLibraries()) {
            throw new TmmsUnrecoverableError("Failed to load native library");
        }

        return true;
    }

    public boolean isDarkMode() {
        return darkMode;
    }
}
