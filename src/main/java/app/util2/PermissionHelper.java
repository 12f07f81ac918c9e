/*
 * Static checks and launchers for the runtime permissions, special access grants and settings
 * screens the app uses, with the API level choosing which permission applies. Fine location
 * applies from API 29 and coarse location before it; WRITE_EXTERNAL_STORAGE applies before API 30
 * and all-files access after. The private SharedPreferences file "permission_requests" records
 * which permissions have been asked for: markRequested writes it and wasRequested reads it. This
 * lets isPermissionPermanentlyDenied and requestNotificationPermission tell a first request from a
 * permanent refusal.
 */
package app.util2;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.pelsavio.billingsecurity.overlaydetect.EvrivoAccessibility;
import com.pelsavio.frc.RemoteConfigMgr;
import com.pelsavio.tmmssuite.core.sys.Log;
import com.pelsavio.tmmssuite.wtp.accessibility.IMAccessibility;
import com.pelsavio.tmmssuite.wtp.browseroper.accessibility.BrowserAccessibility;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings("deprecation")
public class PermissionHelper {
    /**
     * The permissions that hasRuntimePermissions requires, fixed once at class load from the
     * running API level.
     */
    private static final Set<String> runtimePermissions;

    static {
        // On API 28 the set holds coarse location and WRITE_EXTERNAL_STORAGE, on API 29 only fine
        // location, and from API 30 fine location alone, since hasStorageAccess uses all-files
        // access there.
        final HashSet<String> set = new HashSet<>();

        // Location permission
        Collections.addAll(set, new String[]{Build.VERSION.SDK_INT >= 29 ? "android.permission.ACCESS_FINE_LOCATION" : "android.permission.ACCESS_COARSE_LOCATION"});

        // Write external storage
        if (Build.VERSION.SDK_INT < 30) {
            Collections.addAll(set, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});
        }

        runtimePermissions = Collections.unmodifiableSet(set);
    }

    // Battery optimization
    public static void openBatteryOptimizationSettings(Context context) {
        // This calls startActivity with no try/catch. canRequestIgnoreBatteryOptimization builds
        // the same intent and checks whether any activity handles it.
        Intent intent = new Intent();
        intent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);
    }

    public static boolean canRequestIgnoreBatteryOptimization(Context context) {
        // When the remote-config switch is off, the answer is false whatever the device supports.
        if (!RemoteConfigMgr.getInstance().isIgnoreBatteryOptimizationEnabled()) {
            return false;
        }

        Intent intent = new Intent();
        intent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        return UiUtils.canHandleIntent(context, intent);
    }

    // Location permission
    public static boolean requestFineLocationOnQ(Activity activity) {
        // Runs only on API 29 exactly, where hasLocationPermission needs fine location, and only
        // when coarse location is already held. Every permission request in this class uses
        // request code 0.
        if (Build.VERSION.SDK_INT == 29 && !hasLocationPermission(activity)) {
            // no fine, but have coarse
            if (activity.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 0);
                return true;
            }
        }
        return false;
    }

    public static boolean shouldOpenNotificationSettings(Activity activity) {
        // True on API 33 and up when notifications are not granted and no rationale is due. That
        // covers both a first-ever request and a permanent refusal; requestNotificationPermission
        // adds wasRequested to tell the two apart.
        return Build.VERSION.SDK_INT >= 33
                && !hasNotificationPermission(activity)
                && !activity.shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS");
    }

    public static boolean isAllPermissionsGranted(Context context) {
        // Location, overlay and usage access are only required from Android 10
        if (Build.VERSION.SDK_INT <= 28) {
            return true;
        }

        // Evaluated left to right, stopping at the first false, so later services are not queried
        // once location is missing.
        return hasLocationPermission(context)
                && isLocationEnabled(context)
                && canDrawOverlaysCompat(context)
                && hasUsageStatsAccess(context);
    }

    public static boolean isAccessibilityServiceEnabled() {
        // All three services must report active; any one that is off makes this false.
        return isBrowserAccessibilityEnabled()
                && isEvrivoAccessibilityEnabled()
                && isImAccessibilityEnabled();
    }

    public static boolean hasOverlayPermission(Context context) {
        boolean hasPermission = false;

        // check android 6 style
        try {
            // Above API 23 this answer is returned as it is. On API 23 a false answer is checked
            // again against the SYSTEM_ALERT_WINDOW app op below.
            hasPermission = Settings.canDrawOverlays(context);
            if (Build.VERSION.SDK_INT > 23) {
                return hasPermission;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (hasPermission) {
            return true;
        }

        // fall back to the app op
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // Only MODE_ALLOWED counts; default or ignored modes leave hasPermission false.
            if ((manager.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, android.os.Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED)) {
                hasPermission = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hasPermission;
    }

    public static boolean canDrawOverlaysCompat(Context context) {
        // Android 10+
        if (context == null || Build.VERSION.SDK_INT < 29) {
            return true;
        }

        return Settings.canDrawOverlays(context);
    }

    public static boolean isBrowserAccessibilityEnabled() {
        return BrowserAccessibility.isServiceActive();
    }

    public static boolean isImAccessibilityEnabled() {
        return IMAccessibility.isRunning();
    }

    public static boolean isEvrivoAccessibilityEnabled() {
        return EvrivoAccessibility.isReady();
    }

    public static boolean hasUsageStatsAccess(Context context) {
        try {
            // The usage-stats app op is checked against this package's own uid and name. A failed
            // package lookup counts as no access.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            return ((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE))
                    .checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName) == AppOpsManager.MODE_ALLOWED;
        } catch (PackageManager.NameNotFoundException e) {
            Log.debug("checkUsageAccess(): Could not find package name");
            return false;
        }
    }

    @NonNull
    public static String[] getStoragePermissions() {
        // Always this one permission whatever the API level, unlike runtimePermissions, which
        // leaves it out from API 30.
        return new String[]{
                "android.permission.WRITE_EXTERNAL_STORAGE"
        };
    }

    public static void openAccessibilitySettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            // Starting an activity from a non-activity context needs NEW_TASK; an Activity keeps
            // the settings screen in its own task.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            context.startActivity(intent);
        } catch (Exception e) {
            Log.error("go to setting exception: android.settings.ACCESSIBILITY_SETTINGS");
            e.printStackTrace();
        }
    }

    public static void openOverlaySettings(Context context) {
        try {
            Intent intent = new Intent();
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
        } catch (Exception e) {
            Log.error("go to setting exception: android.settings.action.MANAGE_OVERLAY_PERMISSION");
            e.printStackTrace();
        }
    }

    public static void openAllFilesAccessSettings(Context context) {
        // The all-files access settings action exists from API 30, so on 29 and below this does
        // nothing.
        if (Build.VERSION.SDK_INT <= 29) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
        context.startActivity(intent);
    }

    @RequiresApi(33)
    public static void openNotificationSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        // EXTRA_APP_PACKAGE opens this app's own page rather than the general notification
        // settings.
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        context.startActivity(intent);
    }

    public static void openLocationSourceSettings(Context context) {
        try {
            Intent intent = new Intent();
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.error("go to setting exception: android.settings.LOCATION_SOURCE_SETTINGS");
            e.printStackTrace();
        }
    }

    public static void openUsageAccessSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            context.startActivity(intent);
        } catch (Exception e) {
            Log.error("go to setting exception: android.settings.USAGE_ACCESS_SETTINGS");
            e.printStackTrace();
        }
    }

    public static boolean shouldShowAnyRationale(Activity activity, String[] permissions) {
        // Returns true as soon as one permission needs a rationale; an empty array gives false.
        for (String permission : permissions) {
            if (activity.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasRuntimePermissions(Context context) {
        return hasAllPermissions(context, runtimePermissions);
    }

    public static boolean isBatteryRequestUnneeded(Context context) {
        // No request is needed when the remote switch or the device rules one out, or when the app
        // is already exempt.
        return !canRequestIgnoreBatteryOptimization(context) || isIgnoringBatteryOptimizations(context);
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as not exempt.
        return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static boolean hasLocationPermission(Context context) {
        String permission;
        if (Build.VERSION.SDK_INT >= 29) {
            permission = "android.permission.ACCESS_FINE_LOCATION";
        } else {
            permission = "android.permission.ACCESS_COARSE_LOCATION";
        }
        return hasPermission(context, permission);
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Location counts as on when either the "gps" or the "network" provider is enabled.
        return manager.isProviderEnabled("gps") || manager.isProviderEnabled("network");
    }

    private static boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean hasAllPermissions(Context context, Iterable<String> permissions) {
        for (String permission : permissions) {
            // Stops at the first permission not granted; an empty collection counts as all
            // granted.
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    public static boolean hasNotificationPermission(Context context) {
        // Before API 33 notifications need no runtime grant, so they count as allowed.
        if (Build.VERSION.SDK_INT < 33) return true;
        return hasPermission(context, Manifest.permission.POST_NOTIFICATIONS);
    }

    public static boolean hasStorageAccess(Context context) {
        // Up to API 29 the write permission decides; from API 30 only all-files access counts.
        if (Build.VERSION.SDK_INT <= 29) {
            return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            return Environment.isExternalStorageManager();
        }
    }

    public static void openAppDetailsSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
    }

    /**
     * True when READ_PHONE_STATE is granted, or when this app does not ask for it.
     */
    public static boolean hasPhonePermission(Context context) {
        // isRequested reads the permissions declared in the manifest from PackageInfo. If
        // READ_PHONE_STATE is not declared, there is nothing to grant.
        return !isRequested(context, Manifest.permission.READ_PHONE_STATE)
                || hasPermission(context, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * True when one of this app's device admin receivers is active, or when the app has none.
     */
    public static boolean hasDeviceAdmin(Context context) {
        Intent intent = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(context.getPackageName());
        // The receiver query matches only receivers in this package whose intent filter declares
        // ACTION_DEVICE_ADMIN_ENABLED.
        if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
            return true;
        }
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        List<ComponentName> admins = dpm != null ? dpm.getActiveAdmins() : null;
        if (admins != null) {
            for (ComponentName admin : admins) {
                // Any active admin component from this package counts; the receiver class is not
                // compared.
                if (admin.getPackageName().equals(context.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * From Android 10 the app needs fine location. After an update from a version that held only
     * coarse location, asks for fine location and returns true; otherwise does nothing.
     */
    public static boolean migrateToFineLocation(Activity activity) {
        // Unlike requestFineLocationOnQ, this applies on every level from API 29 and checks fine
        // location directly rather than through hasLocationPermission.
        if (Build.VERSION.SDK_INT >= 29
                && !hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                && hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            return true;
        }
        return false;
    }

    /**
     * True when the permissions were asked for before and the user chose not to be asked again
     * (denied, and no rationale is to be shown). The first check of a permission answers false and
     * records it, since the caller then asks for it.
     */
    public static boolean isPermissionPermanentlyDenied(Activity activity, String[] permissions) {
        // Starts true only for a non-empty array. Any permission that is granted, has a rationale,
        // or was never recorded clears it. So {A, B} with A refused for good and B never asked
        // gives false.
        boolean denied = permissions.length > 0;
        for (String permission : permissions) {
            if (hasPermission(activity, permission)
                    || activity.shouldShowRequestPermissionRationale(permission)
                    || !wasRequested(activity, permission)) {
                denied = false;
            }
        }
        // The record is written after the check and on every call, so the first call for a
        // permission answers false and later calls can answer true.
        markRequested(activity, permissions);
        return denied;
    }

    private static void markRequested(Context context, String[] permissions) {
        android.content.SharedPreferences.Editor editor =
                context.getSharedPreferences("permission_requests", Context.MODE_PRIVATE).edit();
        for (String permission : permissions) {
            editor.putBoolean(permission, true);
        }
        // apply updates the in-memory preferences at once and writes to disk later, so an
        // immediate wasRequested already sees the new values.
        editor.apply();
    }

    private static boolean wasRequested(Context context, String permission) {
        return context.getSharedPreferences("permission_requests", Context.MODE_PRIVATE).getBoolean(permission, false);
    }

    private static boolean isRequested(Context context, String permission) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest declares none, and a failed lookup
            // also ends in false.
            if (info.requestedPermissions != null) {
                for (String requested : info.requestedPermissions) {
                    if (requested.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.debug("isRequested(): Could not find package name");
        }
        return false;
    }

    /**
     * Asks for POST_NOTIFICATIONS from API 33, or opens the notification settings once the user
     * has refused it for good.
     */
    public static void requestNotificationPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < 33) {
            return;
        }
        // Settings open only if the permission was asked for before and the system now shows no
        // rationale. On a first call wasRequested is false, so the request is recorded and the
        // system dialog is shown instead.
        if (shouldOpenNotificationSettings(activity) && wasRequested(activity, Manifest.permission.POST_NOTIFICATIONS)) {
            openNotificationSettings(activity);
        } else {
            String[] permissions = {Manifest.permission.POST_NOTIFICATIONS};
            markRequested(activity, permissions);
            activity.requestPermissions(permissions, 0);
        }
    }
}
