package com.pelsavio.tmmssuite.background.work;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.pelsavio.tmmssuite.antimalware.scan.GuardService;
import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.hybridpatternsupport.antimalware.scan.ScanAgent;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import app.pattern.PatternUpdateSettings;
import app.realtime.RealtimeScanner;

/** Test setup shared by the scan tests: installed test apps, the started engine, worker parameters. */
public final class ScanTestSupport {
    /** Installed with THREAT_TEXT as its APK file. */
    public static final String THREAT_PKG = "com.pelsavio.test.threat";
    /** Installed with PRIVACY_TEXT as its APK file. */
    public static final String PRIVACY_PKG = "com.pelsavio.test.privacy";
    /** The text whose sha256 is the bundled pattern's threat entry. */
    public static final String THREAT_TEXT = "pelsavio-test-threat";
    /** The texts whose sha256 are the bundled pattern's privacy entries. */
    public static final String PRIVACY_TEXT = "pelsavio-test-privacy";
    public static final String PRIVACY_TEXT2 = "pelsavio-test-privacy2";

    private ScanTestSupport() {
    }

    /** An app whose APK file holds its package name, which no pattern entry is the digest of. */
    public static void install(Application app, String packageName) {
        install(app, packageName, packageName);
    }

    /** An app whose APK file (sourceDir) holds the text: the engine judges it by that file's digest. */
    public static void install(Application app, String packageName, String apkText) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = packageName;
        pi.versionCode = 1;
        pi.versionName = "1.0";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = packageName;
        pi.applicationInfo.nonLocalizedLabel = packageName;
        File apk = new File(app.getCacheDir(), packageName + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(apkText.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        pi.applicationInfo.sourceDir = apk.getAbsolutePath();
        Shadows.shadowOf(app.getPackageManager()).installPackage(pi);
    }

    /** The engine start the app's service does (TmmsSuiteService.initAppState). */
    public static void startEngine(Application app) {
        // The device's shared storage, which Robolectric leaves out (PermissionHelper asks for it).
        ShadowEnvironment.addExternalDir("sdcard");
        // The guard service the manual scan binds to (Robolectric hands out no binder by itself).
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GuardService.class),
                Robolectric.buildService(GuardService.class).create().get().onBind(null));
        ScanAgent.stopRealtimeMonitor();
        BaseApplication.getInstance().getDispatcher().perform(new PatternUpdateSettings());
        ScanAgent.initMxSdk(new RealtimeScanner.ScanResultListener(app));
    }

    /** Writes a file into the Download folder of the shared storage the scans walk. */
    public static File plant(Application app, String name, String text) throws Exception {
        String root = app.getExternalCacheDirs()[0].getPath().split("/Android/data")[0];
        File file = new File(root + "/Download", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    public static WorkerParameters params(Data data) {
        return new WorkerParameters(UUID.randomUUID(), data, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null);
    }
}
