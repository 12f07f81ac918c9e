/*
 * Pins the codes NetworkUtils.getWifiState returns: 8 with Wi-Fi off, 2 for an open network, 22
 * for WEP and 0 for WPA2. It also checks which codes isStatusSafe rejects: 2, 22 and 1 are unsafe,
 * while 0, 4 and 8 pass. Each connectWifi call replaces the network that the next getWifiState
 * reads.
 */
package com.pelsavio.billingsecurity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.pelsavio.tmmssuite.consumer.billingsecurity.ui.PayGuardTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    /** The Wi-Fi codes the safe-launch check and the alerts rest on, and which of them are unsafe. */
    @Test
    public void theWifiStateTellsOpenAndWepNetworksFromSecuredOnesAndNoWifi() {
        Context context = RuntimeEnvironment.getApplication();
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // Wi-Fi switched off gives 8, which isStatusSafe accepts, so having no Wi-Fi raises no
        // unsafe alert.
        assertEquals(8, NetworkUtils.getWifiState(context));

        // The SSID keeps its quotes as the platform reports it; the capability string decides the
        // code, here ESS with no encryption.
        PayGuardTestSupport.connectWifi("\"cafe\"", "[ESS]");
        assertEquals(2, NetworkUtils.getWifiState(context));
        PayGuardTestSupport.connectWifi("\"old\"", "[WEP][ESS]");
        assertEquals(22, NetworkUtils.getWifiState(context));
        PayGuardTestSupport.connectWifi("\"home\"", "[WPA2-PSK-CCMP][ESS]");
        assertEquals(0, NetworkUtils.getWifiState(context));

        assertFalse(NetworkUtils.isStatusSafe(2));
        assertFalse(NetworkUtils.isStatusSafe(22));
        // Codes 1 and 4 come from no getWifiState case here; only their safety verdict is pinned.
        assertFalse(NetworkUtils.isStatusSafe(1));
        assertTrue(NetworkUtils.isStatusSafe(0));
        assertTrue(NetworkUtils.isStatusSafe(4));
        assertTrue(NetworkUtils.isStatusSafe(8));
    }
}
