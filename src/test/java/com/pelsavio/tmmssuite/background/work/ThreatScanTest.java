/*
 * Exercises the threat scans end to end on Robolectric: the background, auto and real-time
 * workers, the result and alert screens they lead to, and the licence checks that keep scans from
 * starting. Each test starts from two clean apps and one app whose APK text is a pattern entry,
 * with the engine started in setUp and the real-time monitor stopped in tearDown. Real-time
 * results arrive after doWork returns, so realtimeScan and the clean-notice test poll, sleeping
 * and draining the main looper, until an activity starts or the notice is posted. Uninstalls are
 * only requested through ACTION_DELETE intents, so the tests remove the package through the
 * package manager shadow themselves.
 */
package com.pelsavio.tmmssuite.background.work;

import static com.pelsavio.tmmssuite.background.work.ScanTestSupport.THREAT_PKG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;

import com.pelsavio.tmmssuite.antimalware.scan.RealTimeAlert4Privacy;
import com.pelsavio.tmmssuite.antimalware.scan.RealtimeAlert;
import com.pelsavio.tmmssuite.antimalware.scan.RealtimeAlert4Fake;
import com.pelsavio.tmmssuite.consumer.scanner.ScanResultActivity;
import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.consumer.scanner.ScanningActivity;
import com.pelsavio.tmmssuite.consumer.scanner.privacy.PrivacyAppDetailActivity;
import com.pelsavio.tmmssuite.hybridpatternsupport.antimalware.scan.ScanAgent;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.prefs.ScanPrefs;
import app.prefs2.AppPrefs;
import app.realtime.FullScanLauncher;
import app.realtime.RealtimeScanner;
import app.realtime.ScanThread;
import app.scan.ScanResultDb;
import appcategory.AppCategoryServer;
import scan.task.ConfigKeys;

/** Manual/background threat scan, its result screen, the real-time scan and their licence gates. */
@RunWith(RobolectricTestRunner.class)
public class ThreatScanTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ScanTestSupport.install(app, "com.pelsavio.test.clean1");
        // Only this app's APK text has a pattern digest, so a scan of all apps should yield one
        // result, and the two clean apps around it check that nothing else is flagged.
        ScanTestSupport.install(app, THREAT_PKG, ScanTestSupport.THREAT_TEXT);
        ScanTestSupport.install(app, "com.pelsavio.test.clean2");
        ScanTestSupport.startEngine(app);
    }

    @After
    public void tearDown() {
        // Stops the real-time monitor so it does not keep running into the next test.
        ScanAgent.stopRealtimeMonitor();
    }

    @Test
    public void threatScanFindsPlantedThreatShowsAndRemovesIt() {
        Result result = new ThreatScanWork(app, ScanTestSupport.params(Data.EMPTY)).doWork();
        assertEquals(Result.success(), result);
        ScanResultDb db = ScanResultDb.getInstance(app);
        assertEquals(1, db.getCount());
        // The finished-scan notice counts the threat.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow keeps each posted notification by id; the text of the one under 52135 ends
        // with the number of threats found, here one.
        String notice = Shadows.shadowOf(nm).getNotification(52135).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(notice, notice.endsWith(": 1"));

        // The controller is kept so the screen can be paused and resumed after the uninstall
        // further down.
        ActivityController<ScanResultActivity> controller = Robolectric.buildActivity(ScanResultActivity.class).setup();
        ScanResultActivity activity = controller.get();
        ExpandableListView list = activity.findViewById(R.id.threat_scan_result_expand_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(1, adapter.getChildrenCount(0));
        View row = adapter.getChildView(0, 0, true, null, list);
        String entry = ((TextView) row.findViewById(R.id.scan_result_item_name)).getText().toString();
        assertTrue(entry, entry.startsWith("Threat: TEST_Threat.A"));
        row.findViewById(R.id.btn_remove_item).performClick();
        // Removing an app finding starts ACTION_DELETE for the app's package rather than deleting
        // anything; the package name is the URI's scheme-specific part.
        Intent uninstall = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals(THREAT_PKG, uninstall.getData().getSchemeSpecificPart());

        // The system uninstalls it, and the result screen drops the row when it comes back.
        Shadows.shadowOf(app.getPackageManager()).deletePackage(THREAT_PKG);
        // Pause comes first because resume is only delivered to a paused activity; the store count
        // afterwards shows that the stored result went with the row.
        controller.pause().resume();
        assertEquals(0, db.getCount());
    }

    /** The real-time scan of a malicious app raises its alert; the alert's uninstall removes the app. */
    @Test
    public void realtimeScanWorkRaisesAlertForThreat() throws Exception {
        ScanPrefs.getInstance().put(ScanPrefs.rtScan, true);
        Intent alert = realtimeScan(THREAT_PKG);
        assertNotNull(alert);
        assertEquals("com.pelsavio.tmmssuite.antimalware.scan.RealtimeAlert", alert.getComponent().getClassName());
        // The alert names its app in the MalwarePackageName extra, which the screen built from
        // this same intent then shows in its message.
        assertEquals(THREAT_PKG, alert.getStringExtra("MalwarePackageName"));

        RealtimeAlert screen = Robolectric.buildActivity(RealtimeAlert.class, alert).setup().get();
        String message = ((TextView) screen.findViewById(R.id.tv_alert_message)).getText().toString();
        assertTrue(message, message.contains("TEST_Threat.A") && message.contains(THREAT_PKG));
        screen.findViewById(R.id.btn_alert_action).performClick();
        Intent uninstall = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals(THREAT_PKG, uninstall.getData().getSchemeSpecificPart());
        Shadows.shadowOf(app.getPackageManager()).deletePackage(THREAT_PKG);
        // Hands the uninstall screen's RESULT_OK back to the alert once the package is gone; the
        // alert then finishes itself.
        Shadows.shadowOf(screen).receiveResult(uninstall, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
    }

    /** A clean app's real-time scan posts a notice that says it is clean. */
    @Test
    public void realtimeScanOfCleanAppPostsCleanNotice() throws Exception {
        ScanPrefs.getInstance().put(ScanPrefs.rtScan, true);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        new RealtimeScanWork(app, ScanTestSupport.params(new Data.Builder().putString("KEY_PACKAGE_NAME", "com.pelsavio.test.clean1").build())).doWork();
        Notification notice = null;
        // Up to 600 rounds of 50 ms, about 30 seconds: each sleep lets the scan's other threads
        // progress and each idle runs what they posted to the main thread, until notification
        // 32222 appears.
        for (int i = 0; i < 600 && notice == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            notice = Shadows.shadowOf(nm).getNotification(32222);
        }
        assertNotNull(notice);
        assertEquals("Real-time scan checked com.pelsavio.test.clean1: no threats found.",
                notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A clean app yields only the notice, so no alert activity has been started.
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
    }

    /** A high privacy risk found in real time raises the privacy alert, which opens the app's details. */
    @Test
    public void realtimePrivacyScanRaisesAlertThatOpensDetails() throws Exception {
        // Its APK text is the second privacy entry of the pattern, and for this test only the
        // privacy real-time switch is turned on.
        ScanTestSupport.install(app, "com.pelsavio.test.privacy2", ScanTestSupport.PRIVACY_TEXT2);
        ScanPrefs.getInstance().put(ScanPrefs.privacyRtScan, true);
        Intent alert = realtimeScan("com.pelsavio.test.privacy2");
        assertNotNull(alert);
        assertEquals("com.pelsavio.tmmssuite.antimalware.scan.RealTimeAlert4Privacy", alert.getComponent().getClassName());

        RealTimeAlert4Privacy screen = Robolectric.buildActivity(RealTimeAlert4Privacy.class, alert).setup().get();
        screen.findViewById(R.id.btn_alert_action).performClick();
        Intent detail = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(PrivacyAppDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("com.pelsavio.test.privacy2", detail.getStringExtra("KEY_PACKAGE_NAME"));
        assertTrue(screen.isFinishing());
        // Building the details screen from the forwarded intent checks that the package name it
        // carries is enough to set the screen up.
        Robolectric.buildActivity(PrivacyAppDetailActivity.class, detail).setup();
    }

    /**
     * An installed app that the app query server marks as a fake of a payment app: its real-time scan raises the
     * fake-app alert, which opens the original app's link from the record and offers the uninstall.
     */
    @Test
    public void fakeAppAlertOpensOriginalAndUninstalls() throws Exception {
        // The finally block stops this local server even when an assertion fails, so it does not
        // outlive the test.
        AppCategoryServer server = AppCategoryServer.start(0);
        try {
            // The record is given as alternating keys and values; the last pair holds the original
            // app's link that the alert later opens.
            server.put("com.pelsavio.test.fakepay", "a113", "1", "a114", "-1", "8102", "400", "8305", "TEST_Fake.A",
                    "a110", "Example Pay", "a111", "market://details?id=com.example.pay");
            // The regional server address points at the local server before the monitor restarts
            // and before the app is installed and scanned.
            BaseApplication.getInstance().getDispatcher().putByName(ConfigKeys.KEY_REGIONAL_SERVER_URL, server.getUrl());
            ScanAgent.stopRealtimeMonitor();
            ScanAgent.startRealtimeMonitor();
            ScanTestSupport.install(app, "com.pelsavio.test.fakepay");
            ScanPrefs.getInstance().put(ScanPrefs.rtScan, true);
            Intent alert = realtimeScan("com.pelsavio.test.fakepay");
            assertEquals(RealtimeAlert4Fake.class.getName(), alert.getComponent().getClassName());

            RealtimeAlert4Fake screen = Robolectric.buildActivity(RealtimeAlert4Fake.class, alert).setup().get();
            View original = screen.findViewById(R.id.btn_alert_original);
            // The original-app button is visible for this record, and tapping it starts an
            // activity whose data is the record's link.
            assertEquals(View.VISIBLE, original.getVisibility());
            original.performClick();
            assertEquals("market://details?id=com.example.pay", Shadows.shadowOf(screen).getNextStartedActivity().getDataString());
            screen.findViewById(R.id.btn_alert_action).performClick();
            assertEquals(Intent.ACTION_DELETE, Shadows.shadowOf(screen).getNextStartedActivity().getAction());
        } finally {
            server.stop();
        }
    }

    /**
     * Runs one real-time scan for the package and waits for the activity it starts, polling 600
     * times at 50 ms like the clean-notice test; it returns null if nothing starts within about 30
     * seconds.
     */
    private Intent realtimeScan(String packageName) throws InterruptedException {
        Data data = new Data.Builder().putString("KEY_PACKAGE_NAME", packageName).build();
        new RealtimeScanWork(app, ScanTestSupport.params(data)).doWork();
        Intent alert = null;
        for (int i = 0; i < 600 && alert == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            alert = Shadows.shadowOf(app).getNextStartedActivity();
        }
        return alert;
    }

    /** Under the refused licence the scan screen asks for a licence and the real-time scan stays off. */
    @Test
    public void refusedLicenceGatesManualAndRealtimeScans() {
        // ScanThread instances are compared by identity: the test takes an unchanged instance to
        // mean that neither the launcher nor the scan screen started a new scan.
        ScanThread before = ScanThread.getInstance();
        FullScanLauncher.runFullScan(app);
        assertSame(before, ScanThread.getInstance());
        // The static flag asks the scan screen to start a scan as it opens; under the refused
        // licence the screen shows a dialog instead.
        ScanningActivity.toStartScan = true;
        ScanningActivity activity = Robolectric.buildActivity(ScanningActivity.class).setup().get();
        assertSame(before, ScanThread.getInstance());
        assertNotNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
        AppPrefs.getInstance(app).setRtScan(true);
        // Turning the preference on is not enough, because readiness also depends on the licence,
        // which is refused here.
        assertFalse(RealtimeScanner.isRealtimeScanReady(app));
        assertTrue(activity != null);
    }

    @Test
    public void autoScanWorkScansOnlyWithAutoScanOn() {
        // The first run, with auto scan off, leaves the store empty; the second, with it on,
        // stores the one threat app from setUp.
        AppPrefs.getInstance(app).setAutoScan(false);
        new AutoScanWork(app, ScanTestSupport.params(Data.EMPTY)).doWork();
        assertEquals(0, ScanResultDb.getInstance(app).getCount());
        AppPrefs.getInstance(app).setAutoScan(true);
        new AutoScanWork(app, ScanTestSupport.params(Data.EMPTY)).doWork();
        assertEquals(1, ScanResultDb.getInstance(app).getCount());
    }

}
