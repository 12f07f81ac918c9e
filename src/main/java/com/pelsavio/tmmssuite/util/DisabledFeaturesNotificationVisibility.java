/*
 * Decides whether a notification about disabled protection features should be shown, and persists
 * the last decision in private SharedPreferences as an enum ordinal. While a license is active,
 * updateStatus clears the notification. Otherwise it checks real-time scan, background data,
 * storage, accessibility, usage access, overlay and location, then battery optimization, and
 * either shows one of two alerts or clears them. A change between CLEAR and SHOW triggers
 * SendAppUsagesWork.sendBaseInfo. When usage access is missing, an app-ops watcher is started; it
 * calls updateStatus again once access is granted and then removes itself.
 */
package com.pelsavio.tmmssuite.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;

import app.prefs2.AppPrefs;
import app.util2.PermissionHelper;

import com.pelsavio.tmmssuite.background.work.SendAppUsagesWork;
import com.pelsavio.tmmssuite.core.sys.Log;
import com.pelsavio.tmmssuite.license.LicenseManager;

import network.DataSaverChecker;

public class DisabledFeaturesNotificationVisibility {

    /**
     * Values are stored by ordinal, so reordering these constants would change the meaning of
     * statuses already saved.
     */
    public enum DisabledFeatureStatus{
        CLEAR,
        SHOW,
    }

    public static String prefName = "TMMS_NOTIFICATION_PREF";
    public static String statusKey = "disabled_feature_status";

    private DisabledFeatureNotification featureNotifier;
    private AppPrefs scanSettings;
    private DataSaverChecker networkChecker;
    /**
     * Application context held by the singleton and used for preferences, permission checks and
     * notifications.
     */
    private Context appContext;

    // Only need to watch (and start watching) once.
    private boolean usageMonitorActive;

    /**
     * The collaborators come from their own singletons, and only the application context of the
     * given context is stored, since this object is kept in a static field.
     */
    DisabledFeaturesNotificationVisibility(@NonNull Context context) {
        featureNotifier = DisabledFeatureNotification.getInstance(context);
        scanSettings = AppPrefs.getInstance(context);
        networkChecker = DataSaverChecker.getInstance(Build.VERSION.SDK_INT);
        appContext = context.getApplicationContext();
        usageMonitorActive = false;
    }

    private static DisabledFeaturesNotificationVisibility instance;

    /**
     * Singleton constructor of {@link DisabledFeaturesNotificationVisibility}
     *
     * @param context The context of the application
     * @return Singleton instance of {@link DisabledFeaturesNotificationVisibility}
     */
    public static synchronized DisabledFeaturesNotificationVisibility getInstance(Context context) {
        // Only the first caller's context is used; later contexts are ignored once the instance
        // exists.
        if (instance == null) {
            instance = new DisabledFeaturesNotificationVisibility(context);
        }
        return instance;
    }

    private synchronized void startUsageMonitor() {
        // Keeps a second app-ops listener from being registered while one is still waiting.
        if (usageMonitorActive) {
            return;
        }

        try {
            // If the package lookup fails, the flag stays false, so a later updateStatus tries
            // again.
            final ApplicationInfo appInfo = appContext
                    .getPackageManager()
                    .getApplicationInfo(appContext.getPackageName(), 0);
            final AppOpsManager appOps = (AppOpsManager) appContext
                    .getSystemService(Context.APP_OPS_SERVICE);
            appOps.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                                     appInfo.packageName,
                                     new AppOpsManager.OnOpChangedListener() {
                @Override
                public void onOpChanged(String op, String packageName) {
                    // The callback rechecks the mode for this app's uid and package; any change
                    // that does not reach MODE_ALLOWED leaves the watcher registered.
                    int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                                                     appInfo.uid,
                                                     appInfo.packageName);
                    if (mode == AppOpsManager.MODE_ALLOWED) {
                        updateStatus();
                        // Once access is granted, the watcher unregisters itself and clears the
                        // flag, so a later loss of access can start a new one.
                        appOps.stopWatchingMode(this);
                        setUsageMonitorActive(false);
                    }
                }
            });
            setUsageMonitorActive(true);
        } catch (PackageManager.NameNotFoundException e) {
            Log.debug("Could not start usage stats permission monitor");
        }
    }

    private void setUsageMonitorActive(boolean active) {
        usageMonitorActive = active;
    }

    int getLastNotificationStatus() {
        SharedPreferences pref =
            appContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        // When nothing has been saved yet, the value reads as CLEAR, so the first time features
        // are found disabled counts as a CLEAR to SHOW change and sends base info.
        return pref.getInt(statusKey, DisabledFeatureStatus.CLEAR.ordinal());
    }

    void saveNotificationStatus(DisabledFeatureStatus featureStatus) {
        SharedPreferences pref =
            appContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        Log.debug("setLastNotificationStatus: " + featureStatus);
        // apply writes to disk asynchronously, but the next getLastNotificationStatus already sees
        // the new value.
        pref.edit().putInt(statusKey, featureStatus.ordinal()).apply();
    }

    /**
     * Update feature notification status
     *
     * @return true if a disabled-feature notification is shown
     */
    public boolean updateStatus() {
        // While licensed, the notification is cleared and false is returned without touching the
        // saved status.
        if (LicenseManager.isLicenseActive(appContext)) {
            featureNotifier.clearDisabledNotification(appContext);
            return false;
        }

        // App Scan/Privacy Scan Checking
        boolean bIsRtScanEnabled = scanSettings.isRtScan();
        boolean bIsUnmeteredNetwork = !networkChecker.isBackgroundRestrictedOnMetered(appContext);
        boolean bIsStorageAccessGranted = PermissionHelper.hasStorageAccess(appContext);
        boolean bIsA11yGranted = PermissionHelper.isAccessibilityServiceEnabled();

        Log.debug("[updateStatus - App/Privacy Scan] bIsRtScanEnabled: " + bIsRtScanEnabled +
                  ",bIsUnmeteredNetwork: " + bIsUnmeteredNetwork +
                  ",bIsStorageAccessGranted: " + bIsStorageAccessGranted +
                  ",bIsA11yGranted: " + bIsA11yGranted);

        // Billing Security Checking
        boolean bIsUsageAccessGranted = PermissionHelper.hasUsageStatsAccess(appContext);
        boolean bShowScanResult = PermissionHelper.hasOverlayPermission(appContext);

        boolean bIsLocationGranted = PermissionHelper.hasLocationPermission(appContext);
        Log.debug("[updateStatus - Billing Security] bIsUsageAccessGranted: " + bIsUsageAccessGranted +
                  ",bIsA11yGranted: " + bIsA11yGranted +
                  ",bShowScanResult: " + bShowScanResult +
                  ",bIsLocationGranted: " + bIsLocationGranted);

        // WTP
        boolean bIsBatteryOptimizeOff = PermissionHelper.isBatteryRequestUnneeded(appContext);
        Log.debug("[updateStatus - WTP] bIsBatteryOptimizeOff: " + bIsBatteryOptimizeOff);

        // Any one of these seven checks being false takes this branch; battery optimization is not
        // considered here.
        if(!bIsRtScanEnabled || !bIsUnmeteredNetwork || !bIsStorageAccessGranted || !bIsA11yGranted ||
           !bIsUsageAccessGranted || !bShowScanResult || !bIsLocationGranted) {
            // Some important features are disabled
            int lastNotificationStatus = getLastNotificationStatus();
            if (lastNotificationStatus == DisabledFeatureStatus.CLEAR.ordinal()) {
                Log.debug("Send base info when status change to " + DisabledFeatureStatus.CLEAR.name() + " to " + DisabledFeatureStatus.SHOW.name());
                SendAppUsagesWork.sendBaseInfo(appContext);
            }
            // This branch uses showMainUiDisabledAlert, while the battery-only case below uses
            // showDisabledFeatureAlert.
            featureNotifier.showMainUiDisabledAlert(appContext);
            saveNotificationStatus(DisabledFeatureStatus.SHOW);
            // Usage access is checked again here, and the watcher is started only while it is
            // still missing.
            if (!PermissionHelper.hasUsageStatsAccess(appContext)) {
                startUsageMonitor();
            }
            return true;
        }

        // Reached only when all seven checks pass, so battery optimization alone decides the
        // result. For example, with optimization still on and CLEAR last saved, base info is sent,
        // the feature alert is shown, SHOW is saved and true is returned.
        DisabledFeatureStatus newDisabledFeatureStatus = DisabledFeatureStatus.SHOW;
        int lastNotificationStatus = getLastNotificationStatus();
        if(bIsBatteryOptimizeOff) {
            if(lastNotificationStatus == DisabledFeatureStatus.SHOW.ordinal()) {
                Log.debug("Send base info when status change to " + DisabledFeatureStatus.SHOW.name() + " to " + DisabledFeatureStatus.CLEAR.name());
                SendAppUsagesWork.sendBaseInfo(appContext);
            }
            featureNotifier.clearDisabledNotification(appContext);
            newDisabledFeatureStatus = DisabledFeatureStatus.CLEAR;
        } else {
            if(lastNotificationStatus == DisabledFeatureStatus.CLEAR.ordinal()) {
                Log.debug("Send base info when status change to " + DisabledFeatureStatus.CLEAR.name() + " to " + DisabledFeatureStatus.SHOW.name());
                SendAppUsagesWork.sendBaseInfo(appContext);
            }
            featureNotifier.showDisabledFeatureAlert(appContext);
        }
        saveNotificationStatus(newDisabledFeatureStatus);
        // true means an alert is showing, matching the SHOW status just saved.
        return !bIsBatteryOptimizeOff;
    }
}
