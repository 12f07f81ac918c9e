/*
 * Drives a pattern update end to end: the scan engine is pointed at a local pattern server, the
 * update button on ThreatScannerMain is pressed, and then the stored update log, the pattern
 * version setting and the posted notification are checked. The update runs asynchronously, so the
 * test polls the log store while idling the main looper. tearDown stops the server and the monitor
 * and resets UpdateManager, because that state is static and outlives each test.
 */
package com.pelsavio.tmmssuite.consumer.scanner.threat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.pelsavio.tmmssuite.background.work.ScanTestSupport;
import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.hybridpatternsupport.antimalware.scan.ScanAgent;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.scanhistory.UpdateLogStore;
import patternserver.PatternServer;
import scan.task.ConfigKeys;
import update.UpdateManager;

/** The update button of the threat scanner's update tab, against the pattern-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ManualUpdateTest {
    private PatternServer server;

    @After
    public void tearDown() {
        // Only the first test starts a server, so the field is null after the second.
        if (server != null) {
            server.stop();
        }
        ScanAgent.stopRealtimeMonitor();
        // Both static calls run after each test, whether or not it started the monitor.
        UpdateManager.resetUpdating();
    }

    @Test
    public void updateButtonRaisesPatternVersionAndLogsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = PatternServer.start(0, "version 1.002.00\nthreat 9378fe04f919e1871dc7681e4fb34f69ba1835c7d44e3b38e08da1c15ed1cdb1 TEST_Threat.A Malware\n");
        ScanTestSupport.startEngine(app);
        // The engine reads its server at start: point the setting at the stand-in and restart it.
        BaseApplication.getInstance().getDispatcher().putData(ConfigKeys.DOMAIN, server.url());
        ScanAgent.stopRealtimeMonitor();
        ScanAgent.startRealtimeMonitor();

        ThreatScannerMain main = Robolectric.buildActivity(ThreatScannerMain.class).setup().get();
        View update = main.findViewById(R.id.btn_do_update);
        assertNotNull(update);
        update.performClick();
        int logs = 0;
        // Up to 1200 rounds of 50 ms, about 60 seconds, ending at the first update log row; idling
        // the main looper each round runs work the update posts to the main thread.
        for (int i = 0; i < 1200 && logs == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            try (Cursor c = UpdateLogStore.queryAllLogs(app)) {
                // A null cursor counts as no rows.
                logs = c == null ? 0 : c.getCount();
            }
        }
        assertEquals(1, logs);
        // The expected version is the one on the version line of the served pattern text.
        assertEquals("1.002.00", BaseApplication.getInstance().getDispatcher().getData(ConfigKeys.PATTERN_VERSION));
        try (Cursor c = UpdateLogStore.queryAllLogs(app)) {
            c.moveToFirst();
            assertEquals(2, c.getInt(c.getColumnIndexOrThrow("Type")));
            assertEquals(app.getString(R.string.update_status_updated), c.getString(c.getColumnIndexOrThrow("Result")));
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification with id 32222 must carry exactly this text.
        assertEquals("The threat pattern was updated.",
                Shadows.shadowOf(nm).getNotification(32222).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** Opened before the engine has loaded a pattern, the update tab shows the engine starting. */
    @Test
    public void updateTabOpensBeforePatternIsLoaded() {
        // Gives the app an external storage directory before the activity is created.
        ShadowEnvironment.addExternalDir("sdcard");
        ThreatScannerMain main = Robolectric.buildActivity(ThreatScannerMain.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.pb_updating).getVisibility());
    }
}
