package com.pelsavio.tmmssuite.consumer.billingsecurity.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;
import android.view.View;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EvriVoLaunchingActivityTest {

    private EvriVoLaunchingActivity startCheck(String pkg, String label) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        EvriVoLaunchingActivity.start2(host, null, pkg, label);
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
        assertTrue(PayGuardTestSupport.runUntil(activity::isFinishing, 5000));

        Intent launched = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.bank", launched.getComponent().getPackageName());
        assertTrue(PayGuardTestSupport.runUntil(() -> PayGuardTestSupport.historyHas("Example Bank"), 5000));
    }

    @Test
    public void onAnOpenWifiTheWarningShowsAndSwitchNetworkOpensWifiSettings() {
        PayGuardTestSupport.installApp("com.example.shop", "Example Shop", ApplicationInfo.CATEGORY_PRODUCTIVITY);
        PayGuardTestSupport.connectWifi("\"cafe\"", "[ESS]");

        EvriVoLaunchingActivity activity = startCheck("com.example.shop", "Example Shop");
        View checkingCard = activity.findViewById(R.id.ll_checking_card);
        assertTrue(PayGuardTestSupport.runUntil(() -> checkingCard.getVisibility() == View.GONE, 5000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_result_card).getVisibility());
        assertTrue(PayGuardTestSupport.historyHas("Example Shop") || PayGuardTestSupport.runUntil(
                () -> PayGuardTestSupport.historyHas("Example Shop"), 5000));

        activity.findViewById(R.id.btn_switch_net).performClick();
        Intent settings = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
        assertTrue(activity.isFinishing());
    }
}
