/*
 * Tests the screen that checks an app before opening it. On a WPA2 Wi-Fi the app opens and its
 * launch lands in the history. On an open Wi-Fi a warning card replaces the checking card, the
 * history row is the same after a data-layer restart, and the switch button opens Wi-Fi settings.
 * With the local query server flagging a package as fake, the in-front check raises the fake-app
 * alert. startCheck starts the screen the way a caller would, and process-wide singletons are
 * cleared by reflection where a test needs a fresh one.
 */
package com.pelsavio.tmmssuite.consumer.billingsecurity.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavio.billingsecurity.common.EvriVoDataLayer;

import com.pelsavio.billingsecurity.ui.BillingAlertActivity;
import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.hybridpatternsupport.antimalware.scan.ScanAgent;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.billing.AppScanTask;
import app.billing.BillingSecurityManager;
import appcategory.AppCategoryServer;
import scan.task.ConfigKeys;
import scan.task.PatternInitializer;

@RunWith(RobolectricTestRunner.class)
public class EvriVoLaunchingActivityTest {

    /**
     * Starting through EvriVoLaunchingActivity.start and replaying the intent it produced gives
     * the screen exactly the extras start puts in, rather than a hand-built intent.
     */
    private EvriVoLaunchingActivity startCheck(String pkg, String label) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        EvriVoLaunchingActivity.start(host, null, pkg, label);
        Intent started = Shadows.shadowOf(host).getNextStartedActivity();
        ActivityController<EvriVoLaunchingActivity> controller =
                Robolectric.buildActivity(EvriVoLaunchingActivity.class, started).setup();
        return controller.get();
    }

    @Test
    public void onASecuredWifiTheCheckedAppOpensAndTheLaunchIsRecorded() {
        PayGuardTestSupport.installApp("com.example.bank", "Example Bank", ApplicationInfo.CATEGORY_PRODUCTIVITY);
        PayGuardTestSupport.connectWifi("\"home\"", "[WPA2-PSK-CCMP][ESS]");

        EvriVoLaunchingActivity activity = startCheck("com.example.bank", "Example Bank");
        // The screen finishes itself once the check passes; runUntil waits up to 10 seconds for
        // that.
        assertTrue(PayGuardTestSupport.runUntil(activity::isFinishing, 10000));

        // After finishing, the next started activity is the checked app's launch, identified by
        // its package.
        Intent launched = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.bank", launched.getComponent().getPackageName());
        // The history write can land after the launch, so it is polled rather than checked once.
        assertTrue(PayGuardTestSupport.runUntil(() -> PayGuardTestSupport.historyHas("Example Bank"), 5000));
    }

    /** The history data layer is one per process: a new one is what a restarted app has. */
    private static void restartDataLayer() throws Exception {
        // Clearing the static field makes the next getInstance build a new layer that must read
        // the stored history again, as after a process restart.
        java.lang.reflect.Field instance = EvriVoDataLayer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The history screen's texts, row by row: the app name and each detail title. */
    private static List<String> historyTexts() {
        // A bare host activity is enough to attach the fragment, and commitNow adds it
        // synchronously so its view exists on the next line.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        EvriVoHistoryFragment history = EvriVoHistoryFragment.newInstance(false);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, history).commitNow();
        RecyclerView list = history.getView().findViewById(R.id.recycler_history);
        // The adapter fills asynchronously; waiting for a non-empty count avoids reading an empty
        // list.
        assertTrue(PayGuardTestSupport.runUntil(() -> list.getAdapter().getItemCount() > 0, 5000));
        // Measuring and laying out attaches the rows, so getChildAt below sees them in order.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            texts.add(((TextView) row.findViewById(R.id.tv_history_app_name)).getText().toString());
            ViewGroup details = row.findViewById(R.id.ll_history_app_detail);
            // Each row adds its app name and then every detail title under it, for example
            // "Example Shop" followed by the missing-password text.
            for (int d = 0; d < details.getChildCount(); d++) {
                texts.add(((TextView) details.getChildAt(d).findViewById(R.id.tv_history_item_title)).getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void onAnOpenWifiTheWarningShowsAndSwitchNetworkOpensWifiSettings() throws Exception {
        // a fresh process, whose dashboard loads the stored history at its start
        restartDataLayer();
        // The history is preloaded before the check, so the new layer starts with the stored
        // history loaded, as the dashboard would have it.
        EvriVoDataLayer.getInstance().preloadHistory();
        PayGuardTestSupport.installApp("com.example.shop", "Example Shop", ApplicationInfo.CATEGORY_PRODUCTIVITY);
        // A quoted SSID whose capabilities list only [ESS] is a network without encryption, which
        // is the case this test needs for the warning.
        PayGuardTestSupport.connectWifi("\"cafe\"", "[ESS]");

        EvriVoLaunchingActivity activity = startCheck("com.example.shop", "Example Shop");
        View checkingCard = activity.findViewById(R.id.ll_checking_card);
        // The checking card goes GONE when the verdict arrives; the result card then being VISIBLE
        // shows the warning instead of an app launch.
        assertTrue(PayGuardTestSupport.runUntil(() -> checkingCard.getVisibility() == View.GONE, 5000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_result_card).getVisibility());
        // The first operand skips the wait when the record has already been written.
        assertTrue(PayGuardTestSupport.historyHas("Example Shop") || PayGuardTestSupport.runUntil(
                () -> PayGuardTestSupport.historyHas("Example Shop"), 5000));
        // The history shows the check alike in this session and after a restart.
        List<String> shown = historyTexts();
        // Exactly one row with one detail, whose title is the missing-password text.
        assertEquals(List.of("Example Shop", activity.getString(R.string.evrivo_history_wifi_missing_password)), shown);
        // Clearing the layer here makes the second read come from stored history, so equal texts
        // show that the record survives a restart.
        restartDataLayer();
        assertEquals(shown, historyTexts());

        // The switch-network button both starts the Wi-Fi settings screen and finishes the launch
        // screen.
        activity.findViewById(R.id.btn_switch_net).performClick();
        Intent settings = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
        assertTrue(activity.isFinishing());
    }

    /**
     * The opened app comes to the front: the foreground monitor reports it to the manager
     * (message 0), whose app check (AppScanTask on the manager's handler) then runs as
     * startAppScan runs it once the licence check lets it; returns the alerts started after the
     * verdict.
     */
    private static List<Intent> checkInFront(BillingSecurityManager manager, String pkg) {
        Application app = RuntimeEnvironment.getApplication();
        // Queues the foreground report on the manager's own handler; the app check below then runs
        // directly on this thread instead of being posted.
        Message front = Message.obtain(manager.getHandler(), 0);
        front.getData().putString("key_pkg_name", pkg);
        front.sendToTarget();
        AppScanTask task = new AppScanTask();
        // The task gets the same handler, so its verdict reaches this manager.
        task.init(app, manager.getHandler(), pkg);
        task.run();
        // containsBillingApp turns true once the manager holds a verdict for the package, billing
        // app or not, as the newpay case later shows with isBillingApp false.
        assertTrue(PayGuardTestSupport.runUntil(() -> manager.containsBillingApp(pkg), 5000));
        List<Intent> alerts = new ArrayList<>();
        // Drains every started activity and keeps only BillingAlertActivity intents, until one
        // appears or the time runs out; the result of runUntil is ignored, so an empty list is a
        // valid outcome.
        PayGuardTestSupport.runUntil(() -> {
            for (Intent i; (i = Shadows.shadowOf(app).getNextStartedActivity()) != null; ) {
                if (BillingAlertActivity.class.getName().equals(i.getComponent().getClassName())) {
                    alerts.add(i);
                }
            }
            return !alerts.isEmpty();
        }, manager.isBillingApp(pkg) ? 5000 : 600);
        return alerts;
    }

    /**
     * Pay Guard on as the app's suite service starts it, with the engine and the app query server
     * it reads: on a secured Wi-Fi a payment app the query server flags as a fake of another opens,
     * and its check in front ends in the fake-app alert with the original's link; a payment app
     * the server has no record of opens, is checked as no billing app, and gets no alert.
     */
    @Test
    public void aFakePaymentAppOpenedOnASecuredWifiGetsTheFakeAppAlertAndAnUnknownOneNone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the manager is one per process; an earlier test's one holds that test's Application
        java.lang.reflect.Field instance = BillingSecurityManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Port 0 lets the server take a free port; getUrl then gives the address handed to the app
        // below.
        AppCategoryServer server = AppCategoryServer.start(0);
        BillingSecurityManager manager = BillingSecurityManager.getInstance(app);
        try {
            server.put("com.example.fakepay", "a113", "1", "a114", "-1", "8102", "400",
                    "a110", "Example Pay", "a111", "https://store.example/pay");
            // Points the app's regional server setting at the local server, so its lookups reach
            // these records.
            BaseApplication.getInstance().getDispatcher().putByName(ConfigKeys.KEY_REGIONAL_SERVER_URL, server.getUrl());
            ScanAgent.stopRealtimeMonitor();
            BaseApplication.getInstance().getDispatcher().perform(new PatternInitializer());
            PayGuardTestSupport.installApp("com.example.fakepay", "Fake Pay", ApplicationInfo.CATEGORY_PRODUCTIVITY);
            PayGuardTestSupport.installApp("com.example.newpay", "New Pay", ApplicationInfo.CATEGORY_PRODUCTIVITY);
            PayGuardTestSupport.connectWifi("\"home\"", "[WPA2-PSK-CCMP][ESS]");
            // The handler appears some time after enabling, hence the wait for getHandler to
            // become non-null before any check uses it.
            manager.setEnabled(true);
            assertTrue(PayGuardTestSupport.runUntil(() -> manager.getHandler() != null, 5000));

            EvriVoLaunchingActivity activity = startCheck("com.example.fakepay", "Fake Pay");
            assertTrue(PayGuardTestSupport.runUntil(activity::isFinishing, 10000));
            // The fake app still opens from the launch screen on a secured Wi-Fi; the alert comes
            // only from the in-front check.
            assertEquals("com.example.fakepay", Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
            List<Intent> alerts = checkInFront(manager, "com.example.fakepay");
            // Exactly one alert, carrying the package, the fake flag and the original's link from
            // the server record.
            assertEquals(1, alerts.size());
            Bundle content = alerts.get(0).getBundleExtra("key_result_content");
            assertEquals("com.example.fakepay", content.getString("key_pkg_name"));
            assertTrue(content.getBoolean("key_is_fake_app"));
            assertEquals("https://store.example/pay", content.getString("key_ori_url"));
            // The status is static, so it is reset before building the alert; reading AlertFake
            // afterwards shows that this intent set it.
            BillingAlertActivity.resetStatus();
            Robolectric.buildActivity(BillingAlertActivity.class, alerts.get(0)).setup();
            assertEquals(BillingAlertActivity.Status.AlertFake, BillingAlertActivity.getStatus());

            activity = startCheck("com.example.newpay", "New Pay");
            assertTrue(PayGuardTestSupport.runUntil(activity::isFinishing, 10000));
            assertEquals("com.example.newpay", Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
            // New Pay has no server record: its check ends without an alert, and the manager knows
            // the package but does not count it as a billing app.
            assertTrue(checkInFront(manager, "com.example.newpay").isEmpty());
            assertTrue(manager.containsBillingApp("com.example.newpay"));
            assertFalse(manager.isBillingApp("com.example.newpay"));
        } finally {
            // Runs even when an assertion fails, so neither the enabled manager nor the running
            // server carries into later tests.
            manager.setEnabled(false);
            server.stop();
        }
    }
}
