/*
 * Plants a file whose content digest is a pattern entry in the Download folder of shared storage,
 * runs the background threat scan and removes the finding from the result screen's row. Setup
 * installs only one clean app, so the single stored result can only come from the planted file.
 * The scan is given storage access first through the all-files op and the storage switch. Unlike
 * an app finding, the file is removed in place, which the test checks by its absence on disk and
 * an empty result store.
 */
package com.pelsavio.tmmssuite.background.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.work.Data;

import com.pelsavio.tmmssuite.consumer.scanner.ScanResultActivity;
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
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import app.prefs2.AppPrefs;
import app.scan.ScanResultDb;

/** A file on storage whose digest is in the pattern is found by the threat scan and deleted from the result screen. */
@RunWith(RobolectricTestRunner.class)
public class ThreatFileDeleteTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ScanTestSupport.install(app, "com.pelsavio.test.clean1");
        ScanTestSupport.startEngine(app);
    }

    @After
    public void tearDown() {
        ScanAgent.stopRealtimeMonitor();
    }

    @Test
    public void scanFindsFileThreatAndResultScreenDeletesIt() throws Exception {
        // The user has granted all-files access (Environment.isExternalStorageManager).
        Shadows.shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Set together with the all-files op before the worker runs, so the scan walks shared
        // storage as well as the installed app.
        AppPrefs.getInstance(app).setSdcardSwitch(true);
        File threat = ScanTestSupport.plant(app, "threat.apk", ScanTestSupport.THREAT_TEXT);
        // The clean file sits beside the threat, so the checks below show that the removal hits
        // only the matching file.
        File clean = ScanTestSupport.plant(app, "clean.apk", "clean");
        new ThreatScanWork(app, ScanTestSupport.params(Data.EMPTY)).doWork();
        ScanResultDb db = ScanResultDb.getInstance(app);
        assertEquals(1, db.getCount());

        ScanResultActivity activity = Robolectric.buildActivity(ScanResultActivity.class).setup().get();
        ExpandableListView list = activity.findViewById(R.id.threat_scan_result_expand_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        View row = adapter.getChildView(0, 0, true, null, list);
        row.findViewById(R.id.btn_remove_item).performClick();
        // Runs whatever the click posted to the main looper, so the deletion has taken effect
        // before the files and the store are checked.
        ShadowLooper.idleMainLooper();
        assertFalse(threat.exists());
        assertTrue(clean.exists());
        assertEquals(0, db.getCount());
    }
}
