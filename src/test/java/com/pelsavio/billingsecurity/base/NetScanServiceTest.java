/*
 * Drives Pay Guard from switch-on to a finished Wi-Fi check. The BillingSecurityManager singleton
 * is cleared by reflection, an open Wi-Fi is connected and the app is marked foreground, and then
 * setEnabled(true) must start NetScanService. The test builds that service from the captured
 * intent, starts it, and waits until the PackageRecord events collected from the EventBus include
 * the finish action.
 */
package com.pelsavio.billingsecurity.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.pelsavio.tmmssuite.consumer.billingsecurity.ui.PayGuardTestSupport;
import com.pelsavio.tmmssuite.core.app.BaseApplication;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

import app.billing.BillingSecurityManager;
import app.prilavan.PackageRecord;

@RunWith(RobolectricTestRunner.class)
public class NetScanServiceTest {
    /**
     * Records the package name of every PackageRecord posted on the default bus while this object
     * is registered.
     */
    public static class Events {
        final List<String> seen = new ArrayList<>();

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent(PackageRecord record) {
            seen.add(record.getPackageName());
        }
    }

    /**
     * Pay Guard switched on in the foreground starts the net scan as NetScanService; the service's
     * WifiStatusTask reports the open Wi-Fi to the manager, which announces the finished check.
     */
    @Test
    public void switchingPayGuardOnScansTheWifiInTheServiceAndReportsTheCheckFinished() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Nulling the static instance field makes getInstance build a fresh manager from the reset
        // settings below instead of reusing one left by an earlier test.
        java.lang.reflect.Field f = BillingSecurityManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        PayGuardTestSupport.resetGuardSettings();
        PayGuardTestSupport.connectWifi("\"cafe\"", "[ESS]");
        // Marks the app as in the foreground, the condition under which enabling Pay Guard is
        // expected to start the scan service.
        BaseApplication.getInstance().getDispatcher().putByName("KeyForeground", true);
        Events events = new Events();
        // Registered before enabling, so the finish event cannot be posted before anyone listens.
        EventBus.getDefault().register(events);
        try {
            BillingSecurityManager.getInstance(app).setEnabled(true);
            Intent started = Shadows.shadowOf(app).getNextStartedService();
            assertEquals(NetScanService.class.getName(), started.getComponent().getClassName());

            // The shadow only records the start request, so the service is created and given start
            // id 1 with flags 0 by hand.
            Robolectric.buildService(NetScanService.class, started).create().startCommand(0, 1);
            // Polls for up to 3000 ms, since the Wi-Fi task reports its result later, not within
            // the start call.
            assertTrue(PayGuardTestSupport.runUntil(() -> events.seen.contains("action_evrivo_wifi_check_finish"), 3000));
        } finally {
            EventBus.getDefault().unregister(events);
            BillingSecurityManager.getInstance(app).setEnabled(false);
        }
    }
}
