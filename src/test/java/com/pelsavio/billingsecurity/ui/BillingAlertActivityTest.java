/*
 * Opens BillingAlertActivity for each alert action and checks what it shows and does. A fake-app
 * alert sets status AlertFake, offers ACTION_DELETE for the package and records the app's label in
 * the history. An unsafe Wi-Fi alert links to the Wi-Fi settings and finishes. A completed scan
 * becomes AlertNet only when its result bundle carries an unsafe Wi-Fi code; otherwise it closes,
 * as does an intent with no action.
 */
package com.pelsavio.billingsecurity.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

import com.pelsavio.tmmssuite.consumer.billingsecurity.ui.PayGuardTestSupport;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import resources.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class BillingAlertActivityTest {

    /**
     * The status is static, so it is reset before each launch to keep one alert's status out of
     * the next check. Resuming the activity makes its click handlers and finish behaviour live.
     */
    private static BillingAlertActivity open(Intent intent) {
        BillingAlertActivity.resetStatus();
        return Robolectric.buildActivity(BillingAlertActivity.class, intent).create().start().resume().get();
    }

    @Test
    public void aFakeAppAlertOffersTheUninstallAndIsRecorded() {
        // The package is installed with a label so both the alert and the history entry can name
        // it.
        PayGuardTestSupport.installApp("com.example.fakebank", "Fake Bank", ApplicationInfo.CATEGORY_PRODUCTIVITY);
        BillingAlertActivity activity = open(new Intent("com.pelsavio.tmmssuite.action.BillingSecurity_scan_fake")
                .putExtra("key_pkg_name", "com.example.fakebank"));

        assertEquals(BillingAlertActivity.Status.AlertFake, BillingAlertActivity.getStatus());
        assertEquals(activity.getString(R.string.fake_app_title), ((TextView) activity.findViewById(ViewIds.tv_title)).getText().toString());
        activity.findViewById(ViewIds.btn_secondary).performClick();
        Intent uninstall = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.fakebank", uninstall.getDataString());
        // The history entry is polled for up to 5000 ms rather than checked at once after the
        // click.
        assertTrue(PayGuardTestSupport.runUntil(() -> PayGuardTestSupport.historyHas("Fake Bank"), 5000));
    }

    @Test
    public void anUnsafeWifiAlertOpensTheWifiSettings() {
        BillingAlertActivity activity = open(new Intent("com.pelsavio.tmmssuite.action.BillingSecurity_scan_net_unsafe")
                .putExtra("key_is_wifi", true).putExtra("key_connection_name", "cafe"));

        assertEquals(activity.getString(R.string.unsafe_network_title), ((TextView) activity.findViewById(ViewIds.tv_title)).getText().toString());
        activity.findViewById(ViewIds.btn_secondary).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, Shadows.shadowOf(activity).getNextStartedActivity().getAction());
        // Besides opening the settings, the alert finishes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCompletedScanShowsTheNetworkAlertOnlyForAnUnsafeWifiAndOtherwiseCloses() {
        Bundle unsafe = new Bundle();
        unsafe.putString("key_pkg_name", "com.example.bank");
        unsafe.putBoolean("key_net_capable", true);
        // 2 is the open-network code that isStatusSafe rejects, so this completed scan must end in
        // the network alert.
        unsafe.putInt("key_wifi_result", 2);
        unsafe.putBoolean("key_is_wifi", true);
        BillingAlertActivity shown = open(new Intent("com.pelsavio.tmmssuite.action.BillingSecurity_scan_completed")
                .putExtra("key_result_content", unsafe));
        assertEquals(BillingAlertActivity.Status.AlertNet, BillingAlertActivity.getStatus());

        // Copies the unsafe bundle and changes only the Wi-Fi result to 0, the secured code, so
        // closing can be due to that value alone.
        Bundle safe = new Bundle(unsafe);
        safe.putInt("key_wifi_result", 0);
        BillingAlertActivity closed = open(new Intent("com.pelsavio.tmmssuite.action.BillingSecurity_scan_completed")
                .putExtra("key_result_content", safe));
        assertTrue(closed.isFinishing());
        // an alert without an action closes too
        assertTrue(open(new Intent()).isFinishing());
    }
}
