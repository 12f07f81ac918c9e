/*
 * Turns app settings, license state, permission grants and device state into short string labels,
 * and publishes them as analytics user properties. Most static helpers are pure mappers from a
 * flag or integer code to a fixed label, and they fall back to "none" or a default label for
 * values they don't list. trackUserProperties is the single entry point that reads preferences,
 * license and permission state and pushes each label to the tracker. The tracker has no ordering
 * needs beyond clearing old properties first, but its outputs depend on shared singletons such as
 * AppPrefs, ParentalControlPrefs and GuardSettings.
 */
package app.analytics;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;

import com.pelsavio.billingsecurity.common.Utility;
import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.license.LicenseAdapter4KDDI;
import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.license.LolaManager;
import com.pelsavio.tmmssuite.tracker.FireBaseTracker;
import com.pelsavio.tmmssuite.wtp.accessibility.IMAccessibility;
import com.pelsavio.tmmssuite.wtp.browseroper.accessibility.BrowserAccessibility;

import accessibility.AccessibilityShortcutHelper;

import actions.ActionRunner;

import app.parentalcontrol.ParentalControlPrefs;

import app.prefs2.AppPrefs;
import app.prefs2.ScanPrefs;

import app.util.BrowserFinder;

import app.util2.AppOpsChecker;
import app.util2.LogTag;
import app.util2.PermissionHelper;

import app.whatsnew.WhatsNewManager;

import guard.GuardSettings;

import preferences.PreferenceManager2;

import scan.task.ConfigKeys;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserPropertyBuilder {
    private static final String logTag = LogTag.buildTag(UserPropertyBuilder.class);

/**
 * Each match of one or more ASCII letters or digits in parentheses overwrites the result, so only
 * the last one is kept: "Name (ab) (cd)" gives "_cd". A bracket holding other characters, like
 * "(a-b)", does not match, and null or empty input returns "".
 */
public static String extractBracketSuffix(String screenName) {
        String partnerCode = "";
        if (!TextUtils.isEmpty(screenName)) {
            Pattern pattern = Pattern.compile("\\(([a-zA-Z0-9]+?)\\)");
            Matcher matcher = pattern.matcher(screenName);
            while (matcher.find()) {
                partnerCode = "_" + matcher.group(1);
            }
        }
        return partnerCode;
    }

    /**
     * Combines service state and shortcut state into one of four labels, for example
     * "enable_scOff" when the service is on but the shortcut is not.
     */
    public static String getAccessibilityState(Context context) {
        String accessibilityStatus = PermissionHelper.isAccessibilityServiceEnabled() ? "enable_" : "disable_";

        boolean isShortcutEnabled = AccessibilityShortcutHelper.isShortcutEnabledFor(context);
        accessibilityStatus += isShortcutEnabled ? "scOn" : "scOff";

        return accessibilityStatus;
    }

    @RequiresApi(api = Build.VERSION_CODES.S)
    public static String getTimeAgoBucket(long unixtime) {
        try {
            // Math.toIntExact throws once the gap exceeds Integer.MAX_VALUE ms (about 24.8 days),
            // and the catch maps that to the longest bucket. dayInMillis * 7 is 604,800,000, which
            // still fits in an int.
            int elapsedTime = Math.toIntExact(System.currentTimeMillis() - unixtime);
            int dayInMillis = 24 * 60 * 60 * 1000;

            if (elapsedTime <= (60 * 60 * 1000)) {
                return "within_one_hour";
            } else if (elapsedTime <= (60 * 60 * 1000 * 3)) {
                return "within_three_hours";
            } else if (elapsedTime <= (60 * 60 * 1000 * 12)) {
                return "within_half_day";
            } else if (elapsedTime <= dayInMillis) {
                return "within_one_day";
            } else if (elapsedTime <= (dayInMillis * 2)) {
                return "within_two_days";
            } else if (elapsedTime <= (dayInMillis * 3)) {
                return "within_three_days";
            } else if (elapsedTime <= (dayInMillis * 7)) {
                return "within_one_week";
            }
        } catch (ArithmeticException e) {
            return "more_than_one_week";
        }

        return "more_than_one_week";
    }

    /**
     * Unknown bucket values, including ones added to the platform later, fall through to "none".
     */
    public static String getStandbyBucketName(int bucket) {
        String bucketName;
        switch (bucket) {
            case UsageStatsManager.STANDBY_BUCKET_EXEMPTED:
                bucketName = "EXEMPTED";
                break;
            case UsageStatsManager.STANDBY_BUCKET_ACTIVE:
                bucketName = "ACTIVE";
                break;
            case UsageStatsManager.STANDBY_BUCKET_WORKING_SET:
                bucketName = "WORKING_SET";
                break;
            case UsageStatsManager.STANDBY_BUCKET_FREQUENT:
                bucketName = "FREQUENT";
                break;
            case UsageStatsManager.STANDBY_BUCKET_RARE:
                bucketName = "RARE";
                break;
            case UsageStatsManager.STANDBY_BUCKET_RESTRICTED:
                bucketName = "RESTRICTED";
                break;
            default:
                bucketName = "none";
                break;
        }

        return bucketName;
    }

    /**
     * A login always wins, so the isApiLicense flag is only consulted when isLogin is false.
     */
    public static String getLicenseSource(boolean isApiLicense, boolean isLogin) {
        if (isLogin) {
            return "registration";
        }

        return isApiLicense ? "getlicense" : "mainui_getlicense";
    }

    private static String getUpdateFrequency(boolean isAutoUpdate, int frequency) {
        // When auto update is off, the switch sees -1 so it reports "none" whatever interval is
        // stored; intervals other than 1, 7 or 30 also give "none".
        switch (isAutoUpdate ? frequency : -1) {
            case 1:
                return "daily";
            case 7:
                return "weekly";
            case 30:
                return "monthly";
            default:
                return "none";
        }
    }

    public static String getDayCountLabel(int dayCount) {
        // Counts from 25 upward collapse into one "25+" label; 24 and below, including zero or
        // negative values, print as they are.
        return dayCount <= 24 ? String.valueOf(dayCount) : "25+";
    }

    public static String getEnabledLabel(boolean isEnabled) {
        return isEnabled ? "enable" : "disable";
    }

    @VisibleForTesting
    static String getLicenseType(Context context) {
        LicenseAdapter4KDDI.KDDIServices services = LicenseManager.getServices(context);
        // The "_NOLOGIN" suffix is added when no auth token is stored, for the trial and pass
        // types only; "NONE" never carries it.
        String noLoginSuffix = TextUtils.isEmpty(LolaManager.getAuthToken()) ? "_NOLOGIN" : "";

        switch (services) {
            case FREE_TRIAL:
                // An expired trial reports "FREE_TRIAL_EXPIRED", or "FREE_TRIAL_EXPIRED_NOLOGIN"
                // without a token.
                return LicenseManager.isLicenseExpired(context)
                    ? "FREE_TRIAL_EXPIRED" + noLoginSuffix
                    : "FREE_TRIAL" + noLoginSuffix;
            case SMART_PASS:
                return "SMART_PASS" + noLoginSuffix;
            default:
                return "NONE";
        }
    }

    private static String getAutoScanLabel(boolean isAutoUpdate, boolean isAutoScan) {
        // Auto scan only has meaning as part of auto update, so with updates off it reports "none"
        // rather than "disable".
        if (!isAutoUpdate) {
            return "none";
        }
        return isAutoScan ? "enable" : "disable";
    }

    public static String getEvrivoConfig(Context context) {
        boolean isEvriVoEnable = Utility.isEvriVoActive(context);
        // The feature counts as enabled only if both the utility check and the GuardSettings
        // instance agree.
        isEvriVoEnable = isEvriVoEnable && GuardSettings.getInstance(context).isEnabled();
        // the instance is obtained before each static read
        GuardSettings.getInstance(context);
        boolean isRealtime = GuardSettings.isRealtimeEnabled();
        GuardSettings.getInstance(context);
        boolean isOnline = GuardSettings.isOnlineEnabled();

        // The disabled label has no trailing underscore. Realtime and online states are read in
        // either case, but they only show up when enabled, for example "enable_rtOn_olOff".
        String evrivoStatus = isEvriVoEnable ? "enable_" : "disable";

        if (!isEvriVoEnable) {
            return evrivoStatus;
        }

        evrivoStatus += isRealtime ? "rtOn" : "rtOff";
        evrivoStatus += "_";
        evrivoStatus += isOnline ? "olOn" : "olOff";

        return evrivoStatus;
    }

    public static String getEnabledOrNoChange(boolean hasEventChange) {
        return hasEventChange ? "enabled" : "no_change";
    }

    public static String getWtpAppStatus(Context context) {
        ParentalControlPrefs prefs = ParentalControlPrefs.getInstance();

        // With the web protection switch off, all four app flags are reported as zero without
        // checking which browsers are installed.
        if (!prefs.get(ParentalControlPrefs.wrsStatus)) {
            return "0 0 0 0";
        }

        List<String> browserPackages = BrowserFinder.getSupportedApps(context, true);

        // Each app counts only if it is among the supported apps found and its per-package
        // preference is on. Chrome, the Samsung browser and the line package default to on when
        // never set; the twitter package defaults to off.
        boolean wtpChrome = browserPackages.contains("com.android.chrome")
            && (prefs.getBoolean("com.android.chrome", true));
        boolean wtpSBrowser = browserPackages.contains("com.sec.android.app.sbrowser")
            && (prefs.getBoolean("com.sec.android.app.sbrowser", true));
        boolean wtpLine = browserPackages.contains(IMAccessibility.linePackage)
            && (prefs.getBoolean(IMAccessibility.linePackage, true));
        boolean wtpTwitter = browserPackages.contains(IMAccessibility.twitterPackage)
            && (prefs.getBoolean(IMAccessibility.twitterPackage, false));

        // From Android 10 (Q) on, the two messaging-app flags also need overlay permission, so a
        // missing permission turns them to 0 even if their preference is on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            wtpLine = wtpLine && PermissionHelper.hasOverlayPermission(context);
            wtpTwitter = wtpTwitter && PermissionHelper.hasOverlayPermission(context);
        }

        // Locale.ENGLISH keeps the digits ASCII. The order is Chrome, Samsung browser, line,
        // twitter, so "1 0 1 0" means Chrome and line are covered.
        return String.format(Locale.ENGLISH, "%d %d %d %d",
            wtpChrome ? 1 : 0, wtpSBrowser ? 1 : 0, wtpLine ? 1 : 0, wtpTwitter ? 1 : 0);
    }

    private static String getThreatScanOption(int option) {
        // Only option 2 means APK-only scanning; every other stored value is reported as "all".
        boolean isApkOnly = (option == 2);
        return isApkOnly ? "apkOnly" : "all";
    }

    /**
     * Codes other than 1 and 3 are all reported as "privacy".
     */
    public static String getThreatCategory(int category) {
        switch (category) {
            case 3:
                return "threat_auto";
            case 1:
                return "threat";
            default:
                return "privacy";
        }
    }

    private static String getUpdateCondition(boolean isAutoUpdate, int updateCondition) {
        // With auto update off, the stored condition is ignored and "none" is reported; unknown
        // condition codes also give "none".
        if (!isAutoUpdate) {
            return "none";
        }

        switch (updateCondition) {
            case 0:
                return "default";
            case 1:
                return "wifiOnly";
            case 2:
                return "chargingOnly";
            default:
                return "none";
        }
    }

    /**
     * Codes not listed, such as 2, 4 or 6, are all grouped under "UPDATE_FAILED".
     */
    public static String getUpdateResultLabel(int updateResultCode) {
        switch (updateResultCode) {
            case 0:
                return "UPDATE_SUCCESSFUL";
            case 1:
                return "NO_UPDATE_NEEDED";
            case 3:
                return "UPDATE_CANCELLED";
            case 5:
                return "UPDATE_NOT_MEMORY";
            case 7:
                return "NETWORK_ERROR";
            default:
                return "UPDATE_FAILED";
        }
    }

    public static String getUpdateMode(int originType) {
        // Only origin type 2 counts as manual; every other value is treated as a scheduled update.
        boolean isManual = (originType == 2);

        return isManual ? "manual" : "schedule";
    }

    /**
     * Returns null for null or empty input and for input that java.net.URL cannot parse.
     */
    @Nullable
    public static String normalizeUrl(String rawUrl) {
        if (TextUtils.isEmpty(rawUrl)) {
            return null;
        }

        String urlWithScheme = (rawUrl.startsWith("http://") || rawUrl.startsWith("https://")) ? rawUrl : ("http://" + rawUrl);

        try {
            URL detailedUrl = new URL(urlWithScheme);
            return new URL(detailedUrl.getProtocol(), detailedUrl.getHost(), detailedUrl.getPort(), detailedUrl.getPath()).toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Level codes run 0 low, 1 middle, 2 high; a disabled feature or any other code reports
     * "none".
     */
    public static String getProtectionLevel(boolean isEnabled, int protectionLevel) {
        if (!isEnabled) {
            return "none";
        }

        switch (protectionLevel) {
            case 0:
                return "low";
            case 2:
                return "high";
            case 1:
                return "middle";
            default:
                return "none";
        }
    }

    public static String getProtectionLevelUnrated(boolean isEnabled, int protectionLevel, boolean isGuardUnrated) {
        // Only the high level with unrated-site blocking off gets its own label; every other case
        // falls back to the plain level mapping.
        if (isEnabled && !isGuardUnrated && protectionLevel == 2) {
            return "high_wo_unrated";
        }
        return getProtectionLevel(isEnabled, protectionLevel);
    }

    /**
     * Each of the four combinations of overlay permission and background permission maps to its
     * own label. Overlay granted but background denied gives "xiaomiDisallowBackground".
     */
    private static String getXiaomiBackgroundState(boolean goEnable, boolean isAllowBG) {
        if (goEnable && isAllowBG) {
            return "xiaomiEnable";
        }
        if (goEnable) {
            return "xiaomiDisallowBackground";
        }
        if (isAllowBG) {
            return "xiaomiAllowBackground";
        }
        return "xiaomiDisable";
    }

    public static void trackUserProperties(Context context) {
        FireBaseTracker tracker = FireBaseTracker.getInstance(context);
        // These four properties are cleared so that values set earlier do not stay attached to the
        // user.
        tracker.clearUserProperty("Perm_NOTIF_ACCESS");
        tracker.clearUserProperty("CB_BlockList_Num");
        tracker.clearUserProperty("Setting_TballIcon");
        tracker.clearUserProperty("ThreatScan_WifiCheck");
        tracker.setUserProperty("LicenseType", getLicenseType(context));
        ActionRunner actionRunner = BaseApplication.getInstance().getDispatcher();

        AppPrefs prefs = AppPrefs.getInstance(context);
        PreferenceManager2 parentalControlPref = ParentalControlPrefs.getInstance();

        tracker.setUserProperty("ThreatScan_RTS", getEnabledLabel(prefs.isRtScan()));
        tracker.setUserProperty("ThreatScan_MemCard", getEnabledLabel(prefs.isSdcardSwitch()));
        tracker.setUserProperty("ThreatScan_Option", getThreatScanOption(prefs.getSdcardOption()));
        tracker.setUserProperty("Evrivo_Config", getEvrivoConfig(context));
        // The pattern number is sent exactly as the dispatcher returns it, without a label
        // mapping.
        tracker.setUserProperty("PatternUpd_PatNum", actionRunner.getData(ConfigKeys.PATTERN_NUMBER));
        tracker.setUserProperty("PatternUpd_Auto", getEnabledLabel(prefs.isRtUpdate()));
        tracker.setUserProperty("PatternUpd_Condition", getUpdateCondition(prefs.isRtUpdate(), prefs.getUpdateTiming()));
        tracker.setUserProperty("PatternUpd_Sched", getUpdateFrequency(prefs.isRtUpdate(), prefs.getUpdateInterval()));
        tracker.setUserProperty("PatternUpd_AutoScan", getAutoScanLabel(prefs.isRtUpdate(), prefs.isAutoScan()));
        tracker.setUserProperty("Privacy_RTS", getEnabledLabel(prefs.isPrivacyRtScan()));
        tracker.setUserProperty("Privacy_MemCard", getEnabledLabel(prefs.isPrivacySdcardScan()));

        // Both web protection and parental control count as enabled only while the browser
        // accessibility service is running, whatever their stored switch says.
        boolean wtpEnable = parentalControlPref.get(ParentalControlPrefs.wrsStatus)
            && BrowserAccessibility.isServiceActive();
        boolean parentEnable = parentalControlPref.get(ParentalControlPrefs.pcStatus)
            && BrowserAccessibility.isServiceActive();
        tracker.setUserProperty("WTP_SS", getEnabledLabel(wtpEnable));
        tracker.setUserProperty("WTP_PC", getEnabledLabel(parentEnable));
        // Levels are computed from the effective enabled flags, so an inactive service reports
        // "none" even when a level is stored.
        tracker.setUserProperty("WTP_SS_Level", getProtectionLevelUnrated(wtpEnable,
            parentalControlPref.get(ParentalControlPrefs.wrsLevel),
            parentalControlPref.get(ParentalControlPrefs.wrsUnratedStatus)));
        tracker.setUserProperty("WTP_PC_Level", getProtectionLevel(parentEnable,
            parentalControlPref.get(ParentalControlPrefs.pcLevel)));
        tracker.setUserProperty("WTP_SS_App", getWtpAppStatus(context));

        tracker.setUserProperty("Perm_STORAGE", getEnabledLabel(PermissionHelper.hasStorageAccess(context)));
        tracker.setUserProperty("Perm_LOCATION", getEnabledLabel(PermissionHelper.hasLocationPermission(context)));
        tracker.setUserProperty("Perm_ACCESSIBILITY", getAccessibilityState(context));
        tracker.setUserProperty("Perm_USAGE_HISTORY", getEnabledLabel(PermissionHelper.hasUsageStatsAccess(context)));

        tracker.setUserProperty("Perm_POST_NOTIFICATIONS", getEnabledLabel(PermissionHelper.hasNotificationPermission(context)));
        tracker.setUserProperty("Perm_IGNORE_OPTIMIZE", getEnabledLabel(PermissionHelper.isIgnoringBatteryOptimizations(context)));
        // On Android 10 and later, devices matched by AppOpsChecker get a four-way label that also
        // covers background permission; all others get a plain enable/disable for overlay
        // permission.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && (AppOpsChecker.isXiaomiDevice())) {
            boolean enableOverlay = PermissionHelper.hasOverlayPermission(context);
            boolean isAllowBg = AppOpsChecker.isAppOpAllowed(context);
            tracker.setUserProperty("Perm_SYSTEM_ALERT_WINDOW", getXiaomiBackgroundState(enableOverlay, isAllowBg));
        } else {
            tracker.setUserProperty("Perm_SYSTEM_ALERT_WINDOW", getEnabledLabel(PermissionHelper.hasOverlayPermission(context)));
        }

        // ScanPrefs is initialised with the application context before the what's-new state is
        // read.
        ScanPrefs.init(context.getApplicationContext());
        tracker.setUserProperty("Setting_ShowWhatsNew", getEnabledLabel(new WhatsNewManager(context).isShowWhatsNew()));
        Log.d(logTag, "Updated user props");
    }
}
