/*
 * Static helpers for the billing code. They look up app labels and the default home launcher
 * through PackageManager, run the permission checks that decide whether billing protection is
 * active, and compare timestamps by calendar day in the device time zone. They also map Wi-Fi
 * status codes to display text and a formatted link. The override string is only stored and
 * returned.
 */
package com.pelsavio.billingsecurity.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import app.match.ConfigKeys;
import app.util2.LogTag;
import app.util2.PermissionHelper;
import com.pelsavio.tmmssuite.core.app.BaseApplication;
import resources.ResourceIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class Utility {
    private static final String LOG_TAG = LogTag.buildTag(Utility.class);

    /**
     * Both maps use the keys 1, 2 and 22. getWifiStatusLink checks this map and then reads the
     * name map, so a key must be in both.
     */
    private static final Map<Integer, Integer> WIFI_STATUS_STRING_IDS = Collections.unmodifiableMap(
        new HashMap<Integer, Integer>() {{
            put(1, ResourceIds.wifiSuspiciousText);  // WIFI_SUSPICIOUS
            put(2, ResourceIds.wifiMissingPasswordText);  // WIFI_MISSING_PASSWORD
            put(22, ResourceIds.wifiWeakEncryptionText); // WIFI_WEAK_ENCRYPTION
        }}
    );

    private static final Map<Integer, String> WIFI_STATUS_NAMES = Collections.unmodifiableMap(
        new HashMap<Integer, String>() {{
            put(1, "WIFI_SUSPICIOUS");
            put(2, "WIFI_MISSING_PASSWORD");
            put(22, "WIFI_WEAK_ENCRYPTION");
        }}
    );

    private static String overrideValue = null;

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Falls back to the package name when the lookup throws, for example for a package that is not
     * installed, and when the label is empty. A label that is not a plain String also ends in the
     * catch and yields the package name.
     */
    public static String getAppLabel(Context context, String pkg) {
        String appLabel;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo app = pm.getApplicationInfo(pkg, 0);
            CharSequence label = app.loadLabel(pm);
            appLabel = (String) label;
            if (TextUtils.isEmpty(appLabel)) {
                return pkg;
            }
        } catch (Exception e) {
            e.printStackTrace();
            appLabel = pkg;
        }
        return appLabel;
    }

    /**
     * Scans every installed application. If several entries match, the last one's label wins;
     * defaultName is returned when none match.
     */
    public static String getInstalledAppLabel(Context context, String pkg, String defaultName) {
        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> appList = packageManager.getInstalledApplications(0);
        String appLabel = null;
        for(ApplicationInfo f : appList){
            if(f.packageName.equals(pkg)){
                appLabel = packageManager.getApplicationLabel(f).toString();
            }
        }
        return (appLabel!=null)?appLabel: defaultName;
    }

    public static String getOverrideValue(){
        return overrideValue;
    }

    /**
     * First rejects any pair a full day or more apart. Otherwise it compares local day numbers, so
     * two times an hour apart on either side of local midnight count as different days.
     */
    public static boolean isSameDay(long first, long second) {
        long d = first - second;
        if (d >= BillingConstants.MILLIS_PER_DAY || d <= -BillingConstants.MILLIS_PER_DAY) {
            return false;
        }
        return getEpochDay(first) == getEpochDay(second);
    }

    public static boolean isDebugMode() {
        return BillingConstants.DEBUG_ENABLED;
    }

    public static boolean isBillingEnabled(Context context) {
        return PermissionHelper.hasUsageStatsAccess(context)
                && PermissionHelper.hasOverlayPermission(context)
                && PermissionHelper.isEvrivoAccessibilityEnabled();
    }

    /**
     * Below Android R, accessibility is not required; usage-stats access, overlay permission,
     * location being on and location permission are always required.
     */
    public static boolean isEvriVoActive(Context context) {
        boolean permissionsGranted = PermissionHelper.hasUsageStatsAccess(context)
                && PermissionHelper.hasOverlayPermission(context)
                && PermissionHelper.isLocationEnabled(context)
                && PermissionHelper.hasLocationPermission(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return permissionsGranted && PermissionHelper.isEvrivoAccessibilityEnabled();
        }

        return permissionsGranted;

    }

    public static String getDefaultLauncherPackage(Context context) {
        List<IntentFilter> filters = new ArrayList<>();
        List<ComponentName> acts = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        // Fills filters and acts in parallel, so index i pairs a filter with its activity; a null
        // package name asks for preferred activities of every package.
        pm.getPreferredActivities(filters, acts, null);
        int activityCount = acts.size();
        for (int i = 0; i < activityCount; ++i) {
            IntentFilter filter = filters.get(i);
            // The first preferred activity that handles MAIN with both HOME and DEFAULT is taken
            // as the launcher.
            if (filter.hasAction(Intent.ACTION_MAIN) &&
                    filter.hasCategory(Intent.CATEGORY_HOME) &&
                    filter.hasCategory(Intent.CATEGORY_DEFAULT)) {
                return acts.get(i).getPackageName();
            }
        }

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // With no preferred home set, the first resolved home activity is used, and null is
        // returned if there is none.
        List<ResolveInfo> results = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (results.size() > 0) {
            return results.get(0).activityInfo.packageName;
        } else {
            return null;
        }
    }

    /**
     * From Android 12 a foreground service may not be started while the app is in the background,
     * so the net scan then runs without NetScanService.
     */
    public static boolean isNetScanServiceBlocked() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !isAppForeground();
    }

    public static boolean isAppForeground() {
        boolean foreground = BaseApplication.getInstance().getDispatcher().get(ConfigKeys.FOREGROUND_KEY);
        Log.d(LOG_TAG, foreground ? "Foreground" : "Background");
        return foreground;
    }

    public static int getScanIntervalMillis() {
        return BillingConstants.APP_SCAN_INTERVAL_MILLIS;
    }

    /**
     * Unknown codes give an empty string instead of failing.
     */
    public static String getWifiStatusText(Context context, int status) {
        if (WIFI_STATUS_STRING_IDS.containsKey(status)) {
            return context.getString(WIFI_STATUS_STRING_IDS.get(status));
        } else {
            return "";
        }
    }

    public static String getWifiStatusLink(Context context, int status) {
        if (WIFI_STATUS_STRING_IDS.containsKey(status)) {
            // The status name is placed into the link format; for example, status 22 inserts
            // "WIFI_WEAK_ENCRYPTION".
            String link = String.format(context.getString(ResourceIds.wifiStatusLinkFormat), WIFI_STATUS_NAMES.get(status));
            Log.d(LOG_TAG, "wifi status link: " + link);
            return link;
        } else {
            return "";
        }
    }

    public static void setOverrideValue(String value) {
        overrideValue = value;
    }

    /**
     * Shifts UTC milliseconds by the zone offset in effect at that instant, then divides by one
     * day. With +2 h (7,200,000 ms), 79,200,000 ms (22:00 UTC on day 0) becomes 86,400,000, which
     * is day 1.
     */
    private static long getEpochDay(long milliseconds) {
        TimeZone timezone = TimeZone.getDefault();
        int offset = timezone.getOffset(milliseconds);
        return (milliseconds + offset) / BillingConstants.MILLIS_PER_DAY;
    }

}
