package com.pelsavio.tmmssuite.background.work;

import static com.pelsavio.tmmssuite.background.work.ScanTestSupport.THREAT_PKG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;

import com.pelsavio.tmmssuite.consumer.scanner.ScanResultActivity;
import com.pelsavio.tmmssuite.consumer.scanner.ScanningActivity;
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

/** Manual/background threat scan, its result screen, the real-time scan and their licence gates. */
@RunWith(RobolectricTestRunner.class)
public class ThreatScanTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ScanTestSupport.install(app, "com.pelsavio.test.clean1");
        ScanTestSupport.install(app, THREAT_PKG, ScanTestSupport.THREAT_TEXT);
        ScanTestSupport.install(app, "com.pelsavio.test.clean2");
        ScanTestSupport.startEngine(app);
    }

    @After
    public void tearDown() {
        ScanAgent.stopRealtimeMonitor();
    }

    @Test
    public void threatScanFindsPlantedThreatShowsAndRemovesIt() {
        Result result = new ThreatScanWork(app, ScanTestSupport.params(Data.EMPTY)).doWork();
        assertEquals(Result.success(), result);
        ScanResultDb db = ScanResultDb.getInstance(app);
        assertEquals(1, db.getCount());

        ActivityController<ScanResultActivity> controller = Robolectric.buildActivity(ScanResultActivity.class).setup();
        ScanResultActivity activity = controller.get();
        ExpandableListView list = activity.findViewById(R.id.threat_scan_result_expand_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(1, adapter.getChildrenCount(0));
        View row = adapter.getChildView(0, 0, true, null, list);
        row.findViewById(R.id.btn_remove_item).performClick();
        Intent uninstall = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals(THREAT_PKG, uninstall.getData().getSchemeSpecificPart());

        // The system uninstalls it, and the result screen drops the row when it comes back.
        Shadows.shadowOf(app.getPackageManager()).deletePackage(THREAT_PKG);
        controller.pause().resume();
        assertEquals(0, db.getCount());
    }

    @Test
    public void realtimeScanWorkRaisesAlertForThreat() throws Exception {
        ScanPrefs.getInstance().put(ScanPrefs.rtScan, true);
        Data data = new Data.Builder().putString("KEY_PACKAGE_NAME", THREAT_PKG).build();
        new RealtimeScanWork(app, ScanTestSupport.params(data)).doWork();
        Intent alert = null;
        for (int i = 0; i < 600 && alert == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            alert = Shadows.shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(alert);
        assertEquals("com.pelsavio.tmmssuite.antimalware.scan.RealtimeAlert", alert.getComponent().getClassName());
        assertEquals(THREAT_PKG, alert.getStringExtra("MalwarePackageName"));
    }

    /** Under the refused licence the scan screen asks for a licence and the real-time scan stays off. */
    @Test
    public void refusedLicenceGatesManualAndRealtimeScans() {
        ScanThread before = ScanThread.getInstance();
        FullScanLauncher.runFullScan(app);
        assertSame(before, ScanThread.getInstance());
        ScanningActivity.toStartScan = true;
        ScanningActivity activity = Robolectric.buildActivity(ScanningActivity.class).setup().get();
        assertSame(before, ScanThread.getInstance());
        assertNotNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
        AppPrefs.getInstance(app).setRtScan(true);
        assertFalse(RealtimeScanner.isRealtimeScanReady(app));
        assertTrue(activity != null);
    }

    @Test
    public void autoScanWorkScansOnlyWithAutoScanOn() {
        AppPrefs.getInstance(app).setAutoScan(false);
        new AutoScanWork(app, ScanTestSupport.params(Data.EMPTY)).doWork();
        assertEquals(0, ScanResultDb.getInstance(app).getCount());
        AppPrefs.getInstance(app).setAutoScan(true);
        new AutoScanWork(app, ScanTestSupport.params(Data.EMPTY)).doWork();
        assertEquals(1, ScanResultDb.getInstance(app).getCount());
    }

}
