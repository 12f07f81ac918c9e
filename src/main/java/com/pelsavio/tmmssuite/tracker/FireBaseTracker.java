/*
 * Sends product analytics events and user properties to Firebase Analytics from across the app,
 * and reports two kinds of non-fatal problems to Crashlytics. One lazily created, process-wide
 * instance holds a single FirebaseAnalytics handle, and every public method writes through it.
 * Most methods build a Bundle from their arguments and log one named event. Some also read device
 * state, such as doze, power-save, data-saver and the app standby bucket, or read license and
 * preference state to pick the event or its parameters. License labels come from a small pair of
 * helpers, and one of them updates a stored free-trial flag as a side effect.
 */
package com.pelsavio.tmmssuite.tracker;

import android.annotation.SuppressLint;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pelsavio.billingsecurity.common.NetworkUtils;
import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.license.LicenseAdapter4KDDI;
import com.pelsavio.tmmssuite.license.LicenseUtil;
import com.pelsavio.tmmssuite.license.LolaManager;
import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.service.LicensePreferences;

import java.io.IOException;

import app.analytics.UserPropertyBuilder;
import app.analytics.AppStateHolder;

import app.util2.LogcatDumper;
import app.util2.LogTag;
import app.util2.DebugFlags;

import network.DataSaverChecker;
import app.prefs2.AppPrefs;
import app.billing.BillingSecurityManager;
import blocklist.BlockListSharer;

public class FireBaseTracker {

    /**
     * Log tag shared by every debug message in this class, built from the class itself.
     */
    private static final String TAG = LogTag.buildTag(FireBaseTracker.class);

    /**
     * Volatile so that a thread taking the unsynchronized fast path in getInstance sees a fully
     * constructed tracker, not a half-built one.
     */
    private static volatile FireBaseTracker instance;
    /**
     * Assigned once in the constructor and never reassigned; every event, user property and
     * collection toggle below goes through this one handle.
     */
    private FirebaseAnalytics analytics;

    /**
     * Private so instances come only from getInstance; it binds to the application context, so the
     * tracker never holds an Activity.
     */
    @SuppressLint("MissingPermission")
    private FireBaseTracker(Context context) {
        analytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
    }

    /**
     * Double-checked locking: the first check skips the lock once the instance exists, and the
     * second check inside the lock stops two racing first callers from each building one. Only the
     * first caller's context is used; later context arguments are ignored.
     */
    public static FireBaseTracker getInstance(Context context) {
        if (instance == null) {
            synchronized (FireBaseTracker.class) {
                if (instance == null) {
                    // Passing the application context keeps the long-lived singleton from pinning
                    // whichever Activity or Service called first.
                    instance = new FireBaseTracker(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    /**
     * Built only to be handed to Crashlytics as a non-fatal report in logA11yServiceIssue; no
     * shown code throws it.
     */
    public static class A11yServiceNotStartException extends RuntimeException {
        public A11yServiceNotStartException(String message) {
            super(message);
        }
    }

    /**
     * Like the one above, built only for a Crashlytics non-fatal report, in
     * logForegroundScanThresholdExceeded.
     */
    public static class PGMTooManyForegroundScanException extends RuntimeException {
        public PGMTooManyForegroundScanException(String message) {
            super(message);
        }
    }

    /**
     * Maps a license service id to the label sent in license events. FREE_TRIAL splits on whether
     * the license is currently expired, SMART_PASS has its own label, and any other value,
     * including null, becomes "none".
     */
    private String getLicenseLabel(Context context, LicenseAdapter4KDDI.KDDIServices licenseServiceId) {
        if (licenseServiceId == LicenseAdapter4KDDI.KDDIServices.FREE_TRIAL) {
            if (LicenseManager.isLicenseExpired(context)) {
                return "free_trial_expired";
            } else {
                return "free_trial";
            }
        } else if (licenseServiceId == LicenseAdapter4KDDI.KDDIServices.SMART_PASS) {
            return "smart_pass";
        } else {
            return "none";
        }
    }

    /**
     * Like getLicenseLabel, but with a one-time override. The first time an expired FREE_TRIAL is
     * seen while the stored record still says unexpired, the record is marked expired and
     * "free_trial" is returned. Calling it again with the same inputs then returns
     * "free_trial_expired", so each call can change the result of the next.
     */
    private String resolveLicenseLabel(Context context, LicenseAdapter4KDDI.KDDIServices licenseServiceId) {
        LicensePreferences preferences = LicensePreferences.getInstance(context);

        // initial receive of expired but last record still unexpired
        if (licenseServiceId == LicenseAdapter4KDDI.KDDIServices.FREE_TRIAL && LicenseManager.isLicenseExpired(context)
            && !preferences.isFreeTrialRecordExpired()) {
            // Marking the record here is what makes the override fire only once. Without it, every
            // later license check would keep reporting the old label as "free_trial".
            preferences.markFreeTrialRecordExpired();
            return "free_trial";
        }
        return getLicenseLabel(context, licenseServiceId);
    }

    /**
     * True only for status values 1 and 2; any other value, including 0 or negatives, gives false.
     */
    private boolean isUnsafeWifiStatus(int wifiStatus) {
        return wifiStatus == 1
            || wifiStatus == 2;
    }

    /**
     * Kept for existing callers; logs the start date exactly as the caller formatted it.
     */
    @Deprecated
    public void logFreeTrialStarted(String startDate) {
        Bundle bundle = new Bundle();
        bundle.putString("free_trial_start_date", startDate);
        analytics.logEvent("EV_Start_FreeTrial", bundle);
    }

    public void logTutorialHereTapped() {
        analytics.logEvent("EV_Tutorial_HereTapped", null);
    }

    public void logTutorialCloseTapped() {
        analytics.logEvent("EV_Tutorial_CloseTapped", null);
    }

    /**
     * Takes its context from the application singleton instead of a parameter, so it can be called
     * from code that has no context at hand.
     */
    public void logRealtimeScanNetworkBlocked() {
        Context context = BaseApplication.getInstance();
        AppPrefs appPrefs = AppPrefs.getInstance(context);
        // Nothing is sent unless at least one of the two realtime scan settings is on; with both
        // off, a blocked network is not counted.
        if (!appPrefs.isRtScan() && !appPrefs.isPrivacyRtScan()) {
            Log.d(TAG, "Realtime scan is off");
            return;
        }

        // Sends only when the network is actually blocked, so each event reflects a real block,
        // with the device's power and data-saver state at that moment.
        if (!NetworkUtils.isNetworkBlocked(context)) {
            Log.d(TAG, "Network is not blocked");
            return;
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The checker is given the running SDK level, so how it decides background restriction can
        // depend on the platform version.
        DataSaverChecker dsc = new DataSaverChecker(Build.VERSION.SDK_INT);
        Bundle bundle = new Bundle();
        bundle.putBoolean("doze_mode", pm.isDeviceIdleMode());
        bundle.putBoolean("power_save_mode", pm.isPowerSaveMode());
        bundle.putBoolean("data_save_mode", dsc.isBackgroundRestrictedOnMetered(context));
        analytics.logEvent("EV_RTScan_NetAccess_Blocked", bundle);

        Log.d(TAG, "Send RtScan Network blocked event: " + bundle);
    }

    /**
     * The counts are sent as given; the canceled flag lets a partial scan be told apart from a
     * complete one with the same numbers.
     */
    public void logScanFinished(int scanType, long scannedFileNum, long detectedFileNum,
        int stopDetectedFileNum, boolean isCanceled) {
        // For scanType 2 the caller's detectedFileNum is replaced by stopDetectedFileNum. For
        // example, type 2 with detected 5 and stop-detected 3 reports 3.
        if (scanType == 2) {
            detectedFileNum = stopDetectedFileNum;
        }

        Bundle bundle = new Bundle();
        // The raw int type is turned into a text category by the builder, so the event never
        // carries the numeric code.
        bundle.putString("type", UserPropertyBuilder.getThreatCategory(scanType));
        bundle.putLong("scanned_file_num", scannedFileNum);
        bundle.putLong("detected_file_num", detectedFileNum);
        bundle.putBoolean("is_canceled", isCanceled);
        analytics.logEvent("EV_Scan_Finished", bundle);
    }

    public void logAppCheckDetailTapped(@NonNull String pkgName) {
        Bundle bundle = new Bundle();
        bundle.putString("appname", pkgName);
        analytics.logEvent("EV_SecurityReport_AppCheck_DetailTapped", bundle);
    }

    /**
     * Each flag for a single permission is turned into a text label by the same builder call, so
     * all eight share one format.
     */
    public void logPermissionRequest(boolean storage, boolean location, boolean accessibility,
        boolean appUsageAccess, boolean gps, boolean systemAlertWindow, boolean postNotifications,
        boolean ignoreBatteryOptimize, boolean allPermissionDisabled,
        boolean noPermissionChanged) {
        Bundle bundle = new Bundle();
        bundle.putString("storage", UserPropertyBuilder.getEnabledOrNoChange(storage));
        bundle.putString("location", UserPropertyBuilder.getEnabledOrNoChange(location));
        bundle.putString("accessibility", UserPropertyBuilder.getEnabledOrNoChange(accessibility));
        bundle.putString("app_usage_access", UserPropertyBuilder.getEnabledOrNoChange(appUsageAccess));
        bundle.putString("gps", UserPropertyBuilder.getEnabledOrNoChange(gps));
        bundle.putString("system_alert_window", UserPropertyBuilder.getEnabledOrNoChange(systemAlertWindow));
        bundle.putString("post_notifications", UserPropertyBuilder.getEnabledOrNoChange(postNotifications));
        bundle.putString("ignore_battery_optimize", UserPropertyBuilder.getEnabledOrNoChange(ignoreBatteryOptimize));
        // The two summary flags skip the builder and are sent as plain "yes" or "no".
        bundle.putString("all_permission_disabled", allPermissionDisabled ? "yes" : "no");
        bundle.putString("no_permission_changed", noPermissionChanged ? "yes" : "no");
        analytics.logEvent("EV_Permission_Request", bundle);
    }

    /**
     * Both ints are mapped to text labels before sending, so the event carries names, not numeric
     * codes.
     */
    public void logPatternUpdated(int updateMode, int result) {
        Bundle bundle = new Bundle();
        bundle.putString("type", UserPropertyBuilder.getUpdateMode(updateMode));
        bundle.putString("result", UserPropertyBuilder.getUpdateResultLabel(result));
        analytics.logEvent("EV_Pattern_Updated", bundle);
    }

    public void logServiceInformationTapped() {
        analytics.logEvent("EV_ServiceInformation_ButtonTapped", null);
    }

    public void logSecurityReportFeatureMenuTapped(@NonNull String type) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        analytics.logEvent("EV_SecurityReport_FeatureMenuTapped", bundle);
    }

    /**
     * Turns the trigger int stored in a launch intent's extras into one event per trigger kind.
     * Trigger 1 records a start from the launcher, not a notification tap.
     */
    public void logNotificationTapped(Bundle extras) {
        // A launch with no extras sends nothing. Bundle.getInt returns 0 for a missing key, and
        // since no case handles 0, extras without a trigger also send nothing.
        if (extras == null) {
            return;
        }
        int trigger = extras.getInt(TrackedLauncher.triggerKey);

        switch (trigger) {
            case 2:
                analytics.logEvent("EV_NotifyTapped_RtScan", null);
                break;
            case 7:
                analytics.logEvent("EV_NotifyTapped_Ongoing", null);
                break;
            case 8:
                analytics.logEvent("EV_NotifyTapped_ManualScan", null);
                break;
            case 6:
                analytics.logEvent("EV_NotifyTapped_Update", null);
                break;
            case 16:
                analytics.logEvent("EV_NotifyTapped_MonthlyReport", null);
                break;
            case 20:
                analytics.logEvent("EV_NotifyTapped_NetScanTask", null);
                break;
            case 17:
                analytics.logEvent("EV_NotifyTapped_BackgroundTask", null);
                break;
            case 12:
                analytics.logEvent("EV_NotifyTapped_Accessibility", null);
                break;
            case 13:
                analytics.logEvent("EV_NotifyTapped_DisabledFeature", null);
                break;
            case 4:
                analytics.logEvent("EV_NotifyTapped_TextBlock", null);
                break;
            // The free-trial case is the only one with a parameter. It carries the timing value
            // stored in the extras, if there is one.
            case 15: {
                Bundle bundle = new Bundle();
                LicenseUtil.Timing timing = (LicenseUtil.Timing) extras.getSerializable(
                    "free.trial.notification.timing");
                // Without a stored timing value the event is still sent, just with an empty
                // bundle.
                if (timing != null) {
                    bundle.putString("timing", timing.toString());
                }
                analytics.logEvent("EV_NotifyTapped_FreeTrial", bundle);
            }
            break;
            case 18:
                analytics.logEvent("EV_NotifyTapped_LicenseExpired", null);
                break;
            case 1:
                analytics.logEvent("EV_StartFrom_Launcher", null);
                break;
            case 19:
                analytics.logEvent("EV_NotifyTapped_WhatsNew", null);
                break;
            case 21:
                analytics.logEvent("EV_NotifyTapped_Auid", null);
                break;
            // Any trigger value not listed, such as 3, is ignored without logging.
            default:
                break;
        }
    }

    public void logTutorialClosed() {
        analytics.logEvent("EV_Tutorial_ActivityClosed", null);
    }

    /**
     * An empty id is ignored, so an earlier user id is left in place instead of being replaced by
     * an empty string.
     */
    public void setUserIdentifier(@NonNull String id) {
        if (TextUtils.isEmpty(id)) {
            Log.d(TAG, "id is empty");
            return;
        }

        // The id itself is written to logcat only when debug flags are on; otherwise only the
        // confirmation message below is printed.
        if (DebugFlags.isDebugEnabled()) {
            Log.d(TAG, "Set firebase user id: " + id);
        }

        analytics.setUserId(id);

        Log.d(TAG, "ACST has been set");
    }

    /**
     * Only an empty name is filtered. A null value is passed straight through, and Firebase treats
     * that as removing the property, the same as clearUserProperty.
     */
    public void setUserProperty(String name, String value) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        analytics.setUserProperty(name, value);
    }

    /**
     * Clears a user property by setting it to null, which Firebase treats as removal; an empty
     * name does nothing.
     */
    public void clearUserProperty(String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        analytics.setUserProperty(name, null);
    }

    public void logEulaAccepted() {
        analytics.logEvent("EV_Eula_Accepted", null);
    }

    /**
     * Reports that the accessibility service could not start, along with the device's standby
     * bucket and battery state. On API 29 and up it also dumps logcat and records a Crashlytics
     * non-fatal.
     */
    @SuppressLint("WrongConstant")
    public void logA11yServiceIssue(Context context) {
        // This is the running device's API level, not the app's target SDK, despite the variable
        // name.
        int targetSdk = Build.VERSION.SDK_INT;
        boolean isApi = targetSdk >= Build.VERSION_CODES.Q;

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(
            Context.USAGE_STATS_SERVICE);
        Bundle bundle = new Bundle();
        // -1 stays as the bucket value on devices below API 28, where getAppStandbyBucket does not
        // exist. The builder then turns -1 into whatever name it gives that value.
        int standbyBucket = -1;
        if (targetSdk >= Build.VERSION_CODES.P) {
            standbyBucket = usageStatsManager.getAppStandbyBucket();
        }
        bundle.putString("bucket", UserPropertyBuilder.getStandbyBucketName(standbyBucket));
        bundle.putString("power_save_mode", String.valueOf(pm.isPowerSaveMode()));
        bundle.putString("doze_mode", String.valueOf(pm.isDeviceIdleMode()));
        bundle.putString("ignoring_optimize",
            String.valueOf(pm.isIgnoringBatteryOptimizations(context.getPackageName())));

        // On API 29 and up the event goes first, then the logcat dump, then the Crashlytics
        // report. Older devices get only a differently named event and no crash report.
        if (isApi) {
            analytics.logEvent("EV_A11yService_Issue_Detected", bundle);
            // A failed logcat dump is ignored so it cannot stop the Crashlytics report that
            // follows.
            try {
                new LogcatDumper().dumpLogcat();
            } catch (IOException ignored) {
            }
            FirebaseCrashlytics.getInstance().recordException(
                new A11yServiceNotStartException("Ally service cannot be started"));
        } else {
            analytics.logEvent("EV_Old_A11yService_Issue", bundle);
        }

    }

    public void logA11yShortcutEnabled() {
        analytics.logEvent("EV_A11yService_ShortCut_Enabled", null);
    }

    /**
     * Kept for existing callers. The source label here depends only on the passed flag and does
     * not go through resolveLicenseLabel.
     */
    @Deprecated
    public void logLicenseUpgrade(String startDate, boolean licenseExpired) {
        Bundle bundle = new Bundle();
        bundle.putString("free_trial_start_date", startDate);
        bundle.putString("license_from", licenseExpired ? "free_trial_expired" : "free_trial");
        analytics.logEvent("EV_License_Upgrade", bundle);
    }

    /**
     * Sends a license change event when the label of the previous service id differs from the
     * label of the current one. User properties are refreshed on every call, even when no event is
     * sent.
     */
    public void logLicenseChanged(Context context, LicenseAdapter4KDDI.KDDIServices licenseServiceIdLast,
        LicenseAdapter4KDDI.KDDIServices licenseServiceIdNow) {
        // Runs before the comparison, so user properties are updated even when the labels match
        // and the method returns early.
        UserPropertyBuilder.trackUserProperties(context);

        // Only the "from" side goes through the one-time override. Example: last and current are
        // both FREE_TRIAL, the license is expired, and the record is still unexpired. From becomes
        // "free_trial" and to becomes "free_trial_expired", so an event is sent and the record is
        // marked. The same call later gives "free_trial_expired" on both sides and sends nothing.
        String fromLicense = resolveLicenseLabel(context, licenseServiceIdLast);
        String toLicense = getLicenseLabel(context, licenseServiceIdNow);

        Log.d(TAG, "Detect license change from " + fromLicense + " to " + toLicense);

        // Equal labels mean no change is visible to analytics, so nothing is logged.
        if (fromLicense.equals(toLicense)) {
            return;
        }

        Log.d(TAG, "Submit license change event");
        Bundle bundle = new Bundle();
        bundle.putString("license_from", fromLicense);
        bundle.putString("license_to", toLicense);
        analytics.logEvent("EV_License_Changed", bundle);
    }

    public void logCbUnavailableDetailTapped(String where) {
        Bundle bundle = new Bundle();
        bundle.putString("url", where);
        analytics.logEvent("EV_CB_Unavailable_DetailTapped", bundle);
    }

    public void logNewEulaAccepted() {
        analytics.logEvent("EV_New_Eula_Accepted", null);
    }

    public void logWhatsNewLinkTapped() {
        analytics.logEvent("EV_WhatsNewDlg_LinkTapped", null);
    }

    /**
     * Sends where the alert was shown, the current blocked-entry count, and whether mail and drive
     * apps are available on the device.
     */
    public void logCbUnavailableAlertShown(Context context, String where) {
        // A fresh sharer is made on each call, so the count and app checks reflect the state when
        // the alert is shown.
        BlockListSharer blockListSharer = new BlockListSharer();

        Bundle bundle = new Bundle();
        bundle.putString("where", where);
        // The availability checks are sent as the strings "true" or "false", not as Bundle
        // booleans.
        bundle.putLong("blocklist_num", blockListSharer.getBlockedCount());
        bundle.putString("mailapp_exist", String.valueOf(blockListSharer.hasMailAppAvailable(context)));
        bundle.putString("gdriveapp_exist", String.valueOf(blockListSharer.hasDriveAppAvailable(context)));

        analytics.logEvent("EV_CB_UnavailableAlert_Shown", bundle);
    }

    public void logCbExportTapped(String where) {
        Bundle bundle = new Bundle();
        bundle.putString("where", where);
        analytics.logEvent("EV_CB_Export_ButtonTapped", bundle);
    }

    public void logExtendLicenseClicked() {
        analytics.logEvent("EV_ExtendLicense_ButtonTapped", null);
    }

    public void logNotifyTriggeredAuid() {
        analytics.logEvent("EV_NotifyTriggered_Auid", null);
    }

    /**
     * One of two event names is picked by the license's current expiry state; both carry the same
     * start-date bundle.
     */
    public void logFreeTrialDialogOkTapped(Context context, String freeTrialStartDate) {
        Bundle bundle = new Bundle();
        bundle.putString("free_trial_start_date", freeTrialStartDate);
        if (LicenseManager.isLicenseExpired(context)) {
            analytics.logEvent("EV_FreeTrialDlg_OkButtonTapped_Expired", bundle);
        } else {
            analytics.logEvent("EV_FreeTrialDlg_OkButtonTapped", bundle);
        }
    }

    /**
     * Both the shown and tapped cases send the same seven report fields, so they can be matched up
     * per report period.
     */
    public void logMonthlyReport(boolean isTapped, long scannedFileNum, long detectedMalwareNum,
        long privacyCheckedAppNum, long privacyDetectedAppNum, long blockedWebsiteNum,
        String reportStartTime, String reportEndTime) {
        Bundle bundle = new Bundle();
        bundle.putLong("scanned_file_num", scannedFileNum);
        bundle.putLong("detected_file_num", detectedMalwareNum);
        bundle.putLong("privacy_checked_app_num", privacyCheckedAppNum);
        bundle.putLong("privacy_detected_app_num", privacyDetectedAppNum);
        bundle.putLong("blocked_website_num", blockedWebsiteNum);
        bundle.putString("report_start_time", reportStartTime);
        bundle.putString("report_end_time", reportEndTime);
        // The tapped flag picks only the event name; the bundle is the same either way.
        if (isTapped) {
            analytics.logEvent("EV_MonthlyReport_ButtonTapped", bundle);
        } else {
            analytics.logEvent("EV_MonthlyReport_Shown", bundle);
        }
    }

    public void logSystemAppDetect(String appName, String packageName, String virusName) {
        Bundle bundle = new Bundle();
        bundle.putString("appname", appName);
        bundle.putString("packagename", packageName);
        bundle.putString("virusname", virusName);
        analytics.logEvent("EV_SystemApp_Detect", bundle);
    }

    /**
     * The URL is normalized first. An empty result, including from a null or empty input, sends
     * nothing.
     */
    public void logWtpBlock(String url, long score) {
        url = UserPropertyBuilder.normalizeUrl(url);

        Bundle bundle = new Bundle();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        bundle.putString("url", url);
        // A score of 71 goes to a separate unknown-block event without the score. Any other score,
        // such as 50, goes to the regular block event with the score attached.
        if(score == 71) {
            analytics.logEvent("EV_WTP_BlockUnknown", bundle);
        } else {
            bundle.putLong("score", score);
            analytics.logEvent("EV_WTP_Block", bundle);
        }
    }

    public void logWtpDemoLinkTapped() {
        analytics.logEvent("EV_WTP_Demo_LinkTapped", null);
    }

    public void logWtpDemoTestUrlTapped() {
        analytics.logEvent("EV_WTP_Demo_TestUrlTapped", null);
    }

    /**
     * The level is sent as the numeric "score" parameter, and the app name argument goes under the
     * "packagename" key.
     */
    public void logUrlDetectedApp(String path, long level, String appName) {
        Bundle bundle = new Bundle();
        bundle.putString("url", path);
        bundle.putLong("score", level);
        bundle.putString("packagename", appName);
        analytics.logEvent("EV_URL_Detected_App", bundle);
    }

    /**
     * The annotation limits callers to API 31 and up. The standby bucket is read directly with no
     * version check, unlike in logA11yServiceIssue.
     */
    @SuppressLint("WrongConstant")
    @RequiresApi(api = 31)
    public void logAlarmWorkExecution(Context context, String taskName,
        long deltaMs, boolean isExecuted) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(
            Context.USAGE_STATS_SERVICE);
        Bundle bundle = new Bundle();
        bundle.putString("bucket", UserPropertyBuilder.getStandbyBucketName(usageStatsManager.getAppStandbyBucket()));
        bundle.putString("power_save_mode", String.valueOf(pm.isPowerSaveMode()));
        bundle.putString("doze_mode", String.valueOf(pm.isDeviceIdleMode()));
        bundle.putString("ignoring_optimize",
            String.valueOf(pm.isIgnoringBatteryOptimizations(context.getPackageName())));
        bundle.putString("action", taskName);
        // The raw delay in milliseconds is sent only as a bucket label from the builder, not as a
        // number.
        bundle.putString("delay", UserPropertyBuilder.getTimeAgoBucket(deltaMs));
        // One bundle serves both outcomes; only the event name shows whether the work ran or is
        // still delayed.
        analytics.logEvent(
            isExecuted ? "EV_Alarm_Work_Executed" : "EV_Alarm_Work_Delaying",
            bundle);
    }

    public void logReportProblem() {
        analytics.logEvent("EV_Report_Problem", null);
    }

    /**
     * The checkbox state is sent as the string "true" or "false".
     */
    public void logWhatsNewOkTapped(boolean notShowCheck) {
        Bundle bundle = new Bundle();
        bundle.putString("not_show_checked", String.valueOf(notShowCheck));
        analytics.logEvent("EV_WhatsNewDlg_OkButtonTapped", bundle);
    }

    /**
     * Reports an authentication failure whose error code comes from intent extras. It adds device
     * power and data-saver state, which task was running, and a repeat count for that code.
     */
    public void logRobinAuthFailed(Context context, @NonNull Intent intent,
        boolean extendLicenseFailed) {
        LicensePreferences preferences = LicensePreferences.getInstance(context);
        // Read before the code check, so the preference is loaded even when the method then
        // returns without logging.
        boolean auspassScheduleEcRunning = preferences.isAuspassScheduleEcRunning();
        String code = intent.getStringExtra("key.robin.error.code");

        // An intent without an error code sends nothing; a subcode alone is not enough.
        if (TextUtils.isEmpty(code)) {
            return;
        }

        String subCode = intent.getStringExtra("key.robin.error.subcode");
        if (!TextUtils.isEmpty(subCode)) {
            // A non-empty subcode is appended after an underscore. Code "E1" with subcode "S2" is
            // sent and counted as "E1_S2".
            code += "_" + subCode;
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        DataSaverChecker dsc = new DataSaverChecker(Build.VERSION.SDK_INT);

        Bundle bundle = new Bundle();
        bundle.putString("result_code", code);
        bundle.putString("task", UserPropertyBuilder.getLicenseSource(auspassScheduleEcRunning, extendLicenseFailed));
        bundle.putString("doze_mode", UserPropertyBuilder.getEnabledLabel(pm.isDeviceIdleMode()));
        bundle.putString("power_save_mode", UserPropertyBuilder.getEnabledLabel(pm.isPowerSaveMode()));
        bundle.putString("data_save_mode", UserPropertyBuilder.getEnabledLabel(dsc.isDataSaverOnMetered(context)));
        // The count stays 0 unless the scheduled task is running and the failure did not come from
        // license extension. In that case the shared state holder's count for this exact combined
        // code is used.
        int count = 0;
        if (!extendLicenseFailed && auspassScheduleEcRunning) {
            AppStateHolder holder = AppStateHolder.INSTANCE;
            count = holder.countOf(code);
        }
        // The count is sent only as a label from the builder, so 0 still produces a value for the
        // parameter.
        bundle.putString("count_string", UserPropertyBuilder.getDayCountLabel(count));

        analytics.logEvent("EV_Robin_Auth_Failed", bundle);
        Log.d(TAG, "Send robin auth failed event: " + bundle);
    }

    /**
     * Builds one error key from the API code name, the HTTP status and a suffix taken from the
     * error text. It sends that key with device state and a repeat count.
     */
    public void logLolaAuthFailed(Context context, LolaManager.LolaApiCode apiCode, int httpCode,
        String error) {
        // For code name X and status 401 the key starts as "X-401", followed by whatever suffix
        // the builder extracts from the error string.
        String apiError = apiCode.name() + "-" + httpCode + UserPropertyBuilder.extractBracketSuffix(error);

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        DataSaverChecker dsc = new DataSaverChecker(Build.VERSION.SDK_INT);

        Bundle bundle = new Bundle();
        bundle.putString("api_error", apiError);
        bundle.putString("doze_mode", UserPropertyBuilder.getEnabledLabel(pm.isDeviceIdleMode()));
        bundle.putString("power_save_mode", UserPropertyBuilder.getEnabledLabel(pm.isPowerSaveMode()));
        bundle.putString("data_save_mode", UserPropertyBuilder.getEnabledLabel(dsc.isDataSaverOnMetered(context)));
        // Unlike logRobinAuthFailed, the count here is always looked up, keyed by the full
        // combined error string.
        AppStateHolder holder = AppStateHolder.INSTANCE;
        int count = holder.countOf(apiError);
        bundle.putString("count_string", UserPropertyBuilder.getDayCountLabel(count));

        analytics.logEvent("EV_Lola_Auth_Failed", bundle);
        Log.d(TAG, "Send lola api call failed event: " + bundle);
    }

    /**
     * Capability, status and type are always sent; the access point name depends on the status.
     */
    public void logUnsafeWifiDetect(String accessPoint, String capability, int wifiStatus,
        String type) {
        Bundle bundle = new Bundle();
        bundle.putString("capability", capability);
        // the access point name is only reported for these wifi statuses
        bundle.putString("accesspoint", isUnsafeWifiStatus(wifiStatus) ? accessPoint : "");
        // The raw status int is sent along with the derived choice, so both can be checked in the
        // data.
        bundle.putInt("wifistatus", wifiStatus);
        bundle.putString("type", type);
        analytics.logEvent("EV_UnsafeWiFi_Detect", bundle);
    }

    public void logUnsafeWifiSwitchNetworkTapped() {
        analytics.logEvent("EV_UnsafeWiFi_SwitchNetworkButtonTapped", null);
    }

    public void logUnsafeWifiContinueTapped() {
        analytics.logEvent("EV_UnsafeWiFi_ContinueButtonTapped", null);
    }

    public void logUnsafeWifiCloseLinkTapped() {
        analytics.logEvent("EV_UnsafeWiFi_CloseLinkTapped", null);
    }

    public void logEvriVoShortcutCreate() {
        analytics.logEvent("EV_EvriVo_ShortCut_Create", null);
    }

    /**
     * The unsafe flag is sent as a Bundle boolean, unlike the string "true"/"false" used by
     * several other events.
     */
    public void logEvriVoLaunch(String appName, String pkgName, boolean isUnsafe) {
        Bundle bundle = new Bundle();
        bundle.putString("appname", appName);
        bundle.putString("packagename", pkgName);
        bundle.putBoolean("isUnsafe", isUnsafe);
        analytics.logEvent("EV_EvriVo_Launch", bundle);
    }

    public void logEvriVoDetect(String threatType, String appName, String pkgName) {
        Bundle bundle = new Bundle();
        bundle.putString("type", threatType);
        bundle.putString("appname", appName);
        bundle.putString("packagename", pkgName);
        analytics.logEvent("EV_EvriVo_Detect", bundle);
    }

    /**
     * Logs the event, dumps logcat, then records a non-fatal to Crashlytics whose message includes
     * the current scan interval.
     */
    public void logForegroundScanThresholdExceeded() {
        analytics.logEvent("EV_PGM_Foreground_Scan_Exceed_Threshold", null);
        // A failed dump is ignored so that the Crashlytics report is still recorded.
        try {
            new LogcatDumper().dumpLogcat();
        } catch (IOException ignored) {
        }
        // The 200 in this message is fixed text; the interval part is read from the billing
        // security manager each time.
        String message =
            "Foreground scan exceed threshold: 200 times within "
                + BillingSecurityManager.getScanInterval() + " ms";
        FirebaseCrashlytics.getInstance().recordException(
            new PGMTooManyForegroundScanException(message));
    }

    public void logEvriVoSafeToast(String appName, String pkgName) {
        Bundle bundle = new Bundle();
        bundle.putString("appname", appName);
        bundle.putString("packagename", pkgName);
        analytics.logEvent("EV_EvriVo_SafeToast", bundle);
    }

    public void logThreatScanDetect(String fileName, String appName, String virusName,
        String packageName, boolean isOverlay, boolean isRealTime) {
        Bundle bundle = new Bundle();
        bundle.putString("filename", fileName);
        bundle.putString("appname", appName);
        bundle.putString("virusname", virusName);
        String scanType = "download_monitor";
        if (virusName.equals("overlay")) {
            scanType = "overlay";
        } else if (isOverlay) {
            scanType = isRealTime ? scanType : "realtime";
        } else {
            scanType = "manual";
        }
        bundle.putString("scantype", scanType);
        bundle.putString("packagename", packageName);
        analytics.logEvent("EV_ThreatScan_Detect", bundle);
    }

    /**
     * Sends the queried package and URI strings as given.
     */
    public void logSettingMigrationProviderQueried(String packageName, String uri) {
        Bundle bundle = new Bundle();
        bundle.putString("package", packageName);
        bundle.putString("uri", uri);
        analytics.logEvent("EV_SettingMigration_ProviderQueried", bundle);
    }

    public void logSettingMigrationInstallNewVb() {
        analytics.logEvent("EV_SettingMigration_Install_NewVB", null);
    }

    public void logSettingMigrationCompleted() {
        analytics.logEvent("EV_SettingMigration_Completed", null);
    }

    public void logSettingMigrationFailed(String error) {
        Bundle bundle = new Bundle();
        bundle.putString("exception", error);
        analytics.logEvent("EV_SettingMigration_Failed", bundle);
    }

    public void logSettingMigrationStarted() {
        analytics.logEvent("EV_SettingMigration_Started", null);
    }

    /**
     * The int passed in is sent under the "version" key.
     */
    public void logSettingMigrationUpgradeOldVb(int result) {
        Bundle bundle = new Bundle();
        bundle.putInt("version", result);
        analytics.logEvent("EV_SettingMigration_Upgrade_OldVB", bundle);
    }

    /**
     * The success flag is sent as a Bundle boolean under "result".
     */
    public void logSettingMigrationUninstallRequest(boolean success) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("result", success);
        analytics.logEvent("EV_SettingMigration_Request_Uninstall", bundle);
    }

    public void logSettingMigrationStartNewVb() {
        analytics.logEvent("EV_SettingMigration_Start_NewVB", null);
    }

    public void logSettingMigrationRemoveOldVb(int result) {
        Bundle bundle = new Bundle();
        bundle.putInt("version", result);
        analytics.logEvent("EV_SettingMigration_Remove_OldVB", bundle);
    }

    public void logSettingMigrationCanceled() {
        analytics.logEvent("EV_SettingMigration_Canceled", null);
    }

    public void logSettingMigrationToastShown() {
        analytics.logEvent("EV_SettingMigration_MainUI_ToastShown", null);
    }

    /**
     * Changes collection for the one shared analytics handle, so it applies to every later event
     * and property from any caller of this tracker.
     */
    public void setAnalyticsEnabled(boolean enabled) {
        analytics.setAnalyticsCollectionEnabled(enabled);
    }

    /**
     * The elapsed time is sent as a number in milliseconds, next to three status strings used as
     * given.
     */
    public void logLongUpdate(long ms, String status, String mxsdkStatus, String ptnVersion) {
        Bundle bundle = new Bundle();
        bundle.putLong("update_elapsed_time", ms);
        bundle.putString("update_task_status", status);
        bundle.putString("mxsdk_engine_status", mxsdkStatus);
        bundle.putString("pattern_number", ptnVersion);
        analytics.logEvent("EV_Too_Long_Update", bundle);
    }
}
