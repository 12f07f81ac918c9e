/*
 * Runs AppScanTask against the Pay Guard manager's handler under Robolectric and checks which
 * alert, if any, the manager then starts. The first test feeds that handler a network-state
 * message (what 101) and a front-app message (what 0) before each check. It then reads the alert's
 * extras for the network facts sent earlier. The second test hands the task an uninstalled package
 * and a handler that only collects messages, to show that nothing is posted.
 */
package app.prilavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelsavio.billingsecurity.ui.BillingAlertActivity;
import com.pelsavio.tmmssuite.consumer.billingsecurity.ui.PayGuardTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import app.billing.AppScanTask;
import app.billing.BillingSecurityManager;
import app.scan.NamedCount;

@RunWith(RobolectricTestRunner.class)
public class PackageCheckTaskTest {

    /**
     * Puts the what code and bundle into a new Message and queues it; the handler only sees it
     * when its looper runs.
     */
    private static void send(Handler handler, int what, Bundle data) {
        Message msg = new Message();
        msg.what = what;
        msg.setData(data);
        handler.sendMessage(msg);
    }

    /** An installed app with its package file (the file the engine scans). */
    private static void install(String pkg, String label) {
        PayGuardTestSupport.installApp(pkg, label, ApplicationInfo.CATEGORY_PRODUCTIVITY);
    }

    /**
     * init supplies the context, the handler to report to and the package before run, which runs
     * the check on the test thread.
     */
    private static void check(Handler handler, String pkg) {
        AppScanTask task = new AppScanTask();
        task.init(RuntimeEnvironment.getApplication(), handler, pkg);
        task.run();
    }

    /**
     * With no app query server set, the engine's cloud query fails, so no check gets an accepted
     * HTTP status: the result carries no category or origin, and for a known payment app still in front the manager
     * falls back to the network-only alert; a clean app that is not a payment app gets none.
     */
    @Test
    public void aFailedCheckOfAPaymentAppInFrontShowsTheNetworkAlertAndOfAnOtherAppNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = Shadows.shadowOf(app);
        // the pattern folder the scan reads, set as the app's scan agent does before a scan
        com.pelsavio.tmmssuite.core.app.BaseApplication.getInstance().getDispatcher()
                .perform(new scan.task.PatternInitializer());
        install("com.example.riskypay", "Risky Pay");
        install("com.example.notes", "Notes");
        BillingSecurityManager manager = BillingSecurityManager.getInstance(app);
        // The manager's handler may not exist right after getInstance; runUntil polls for up to
        // 5000 ms and returns false if it never appears.
        assertTrue(PayGuardTestSupport.runUntil(() -> manager.getHandler() != null, 5000));
        Handler handler = manager.getHandler();
        // Registers riskypay as a billing app, so the manager treats it as a payment app; notes is
        // never registered, as the last assertion confirms.
        NamedCount billing = new NamedCount();
        billing.name = "com.example.riskypay";
        billing.count = 1;
        manager.updateBillingApp(billing);

        // A connected Wi-Fi network named "cafe" with Wi-Fi result 2; these values come back in
        // the alert extras checked below.
        Bundle net = new Bundle();
        net.putBoolean("key_isConnected", true);
        net.putBoolean("key_isWiFi", true);
        net.putInt("key_wifiResult", 2);
        net.putString("key_WirelessName", "cafe");
        send(handler, 101, net);
        Bundle front = new Bundle();
        front.putString("key_pkg_name", "com.example.riskypay");
        send(handler, 0, front);

        check(handler, "com.example.riskypay");
        // The alert starts asynchronously, so the test polls for up to 5000 ms instead of checking
        // at once.
        assertTrue(PayGuardTestSupport.runUntil(() -> shadowApp.peekNextStartedActivity() != null, 5000));
        Intent alert = shadowApp.getNextStartedActivity();
        assertEquals(BillingAlertActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("com.pelsavio.tmmssuite.action.BillingSecurity_scan_completed", alert.getAction());
        Bundle content = alert.getBundleExtra("key_result_content");
        assertEquals(2, content.getInt("key_wifi_result"));
        assertEquals("cafe", content.getString("key_connection_name"));
        // The alert is the network-only kind, so it has no fake-app entry.
        assertFalse(content.containsKey("key_is_fake_app"));

        // Makes notes the app in front, so its check matches the front app just as riskypay's did.
        front.putString("key_pkg_name", "com.example.notes");
        send(handler, 0, front);
        check(handler, "com.example.notes");
        // A condition that is never true makes runUntil simply wait 500 ms, giving any late alert
        // time to start before asserting none did.
        PayGuardTestSupport.runUntil(() -> false, 500);
        assertNull(shadowApp.getNextStartedActivity());
        assertFalse(manager.isBillingApp("com.example.notes"));
    }

    @Test
    public void aPackageThatIsNotInstalledGetsNoVerdict() {
        java.util.List<Message> sent = new java.util.ArrayList<>();
        Handler handler = new Handler(android.os.Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies the message, because the looper recycles the original once
                // handleMessage returns.
                sent.add(Message.obtain(msg));
            }
        };
        check(handler, "com.example.gone");
        // Lets the main looper run for 200 ms; an empty list then means the task posted nothing at
        // all.
        PayGuardTestSupport.runUntil(() -> false, 200);
        assertTrue(sent.isEmpty());
    }
}
