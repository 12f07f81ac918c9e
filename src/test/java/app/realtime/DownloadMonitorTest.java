package app.realtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.FileObserver;

import com.pelsavio.tmmssuite.antimalware.scan.RealtimeAlert4File;
import com.pelsavio.tmmssuite.background.work.ScanTestSupport;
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

import app.prefs.ScanPrefs;

/** The download watch: refused under the licence gate, the scan it hands a new file to and its alert. */
@RunWith(RobolectricTestRunner.class)
public class DownloadMonitorTest {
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
    public void downloadMonitorScansNewApkOnlyPastTheGate() throws Exception {
        ScanPrefs.getInstance().put(ScanPrefs.rtScan, true);
        File threat = ScanTestSupport.plant(app, "download.apk", ScanTestSupport.THREAT_TEXT);
        DownloadMonitor monitor = new DownloadMonitor(app);
        // A file moved into the watched folder: under the refused licence nothing is scanned.
        monitor.new PathObserver(threat.getParent(), FileObserver.MOVED_TO).onEvent(FileObserver.MOVED_TO, threat.getName());
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());

        // The scan the observer hands a new file to raises the file alert.
        monitor.scanApk(threat.getPath());
        Intent alert = null;
        for (int i = 0; i < 100 && alert == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            alert = Shadows.shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(alert);
        assertEquals("com.pelsavio.tmmssuite.antimalware.scan.RealtimeAlert4File", alert.getComponent().getClassName());
        assertEquals(threat.getAbsolutePath(), alert.getStringExtra("MalwareFilePath"));

        // The alert's delete removes the file and closes the alert.
        RealtimeAlert4File screen = Robolectric.buildActivity(RealtimeAlert4File.class, alert).setup().get();
        screen.findViewById(R.id.btn_alert_action).performClick();
        assertFalse(threat.exists());
        assertTrue(screen.isFinishing());
    }
}
