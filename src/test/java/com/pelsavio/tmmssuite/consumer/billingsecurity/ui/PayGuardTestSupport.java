package com.pelsavio.tmmssuite.consumer.billingsecurity.ui;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.scanhistory.EvrivoScanRecord;
import app.scanhistory.ScanLogDatabase;

/** Installs test apps and sets the Wi-Fi state for the Pay Guard tests. */
public final class PayGuardTestSupport {
    public static final String CONNECTED_BSSID = "02:00:00:00:01:00";

    private PayGuardTestSupport() {
    }

    /** Installs a launchable app of the given category (ApplicationInfo.CATEGORY_*) with its package file. */
    public static void installApp(String pkg, String label, int category) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager spm = Shadows.shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.name = label;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.category = category;
        spm.installPackage(info);
        java.io.File apk = new java.io.File(app.getCacheDir(), pkg + ".apk");
        try {
            java.nio.file.Files.write(apk.toPath(), pkg.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        spm.getInternalMutablePackageInfo(pkg).applicationInfo.sourceDir = apk.getAbsolutePath();
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        spm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(main, filter);
    }

    /** Connects Wi-Fi to a network whose scan result carries the given capabilities ("[ESS]" = open). */
    public static void connectWifi(String ssid, String capabilities) {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        Shadows.shadowOf(info).setSSID(ssid);
        Shadows.shadowOf(info).setBSSID(CONNECTED_BSSID);
        Shadows.shadowOf(wm).setConnectionInfo(info);
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = CONNECTED_BSSID;
        result.capabilities = capabilities;
        Shadows.shadowOf(wm).setScanResults(Collections.singletonList(result));
    }

    /** Lets the main looper, the timers and the background threads run until the condition holds. */
    public static boolean runUntil(BooleanSupplier condition, long maxMillis) {
        for (long waited = 0; waited < maxMillis; waited += 100) {
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        return condition.getAsBoolean();
    }

    /** The history rows stored for a package label. */
    public static boolean historyHas(String label) {
        List<EvrivoScanRecord> rows = new ScanLogDatabase(RuntimeEnvironment.getApplication())
                .getRange(0, Long.MAX_VALUE);
        for (EvrivoScanRecord row : rows) {
            if (label.equals(row.getAppName())) {
                return true;
            }
        }
        return false;
    }

    /** GuardSettings keeps its instance per process; each test's Application gets a fresh one. */
    public static void resetGuardSettings() throws Exception {
        java.lang.reflect.Field f = guard.GuardSettings.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Gives Pay Guard what Utility.isEvriVoActive asks for: usage access, overlay permission,
     * location, and the accessibility service connected (WTPService builds EvrivoAccessibility,
     * which the Application registers as one of its children).
     */
    public static void activateEvriVo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        android.app.AppOpsManager ops = (android.app.AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        ops.setMode(android.app.AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid,
                app.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        connectAccessibility();
    }

    /**
     * Connects the accessibility service as the system would. Each test's Application registers
     * the handler classes again in WTPService's static list, where the app's one process registers
     * them once; the repeats are dropped first, so one event is not handled twice at once.
     */
    @SuppressWarnings("unchecked")
    public static com.pelsavio.tmmssuite.wtp.browseroper.WTPService connectAccessibility() throws Exception {
        java.lang.reflect.Field registered = com.pelsavio.tmmssuite.wtp.browseroper.WTPService.class
                .getDeclaredField("childClasses");
        registered.setAccessible(true);
        java.util.List<Class> classes = (java.util.List<Class>) registered.get(null);
        java.util.Set<Class> once = new java.util.LinkedHashSet<>(classes);
        classes.clear();
        classes.addAll(once);
        com.pelsavio.tmmssuite.wtp.browseroper.WTPService service =
                org.robolectric.Robolectric.buildService(com.pelsavio.tmmssuite.wtp.browseroper.WTPService.class).create().get();
        java.lang.reflect.Method connected = android.accessibilityservice.AccessibilityService.class
                .getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(service);
        return service;
    }
}
