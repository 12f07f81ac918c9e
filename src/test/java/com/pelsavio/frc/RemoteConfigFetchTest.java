/*
 * Runs RemoteConfigMgr fetches against a RemoteConfigServer started before each test and stopped
 * after it. One test accepts the welcome screen, cancels the notification-settings request and
 * waits for the login screen, by which point the served false realtime-scan value has replaced the
 * true seen before. Another force-fetches from RemoteConfigViewerActivity, finds the served DNS
 * value in the viewer's list, and shows an enabled local value overriding it. The last shows that
 * a fetch from a stopped server reports false while the earlier fetched value stays in force.
 */
package com.pelsavio.frc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsavio.tmmssuite.consumer.login.ui.LolaLoginActivity;
import com.pelsavio.tmmssuite.consumer.login.ui.LolaSignInTest;
import com.pelsavio.tmmssuite.consumer.login.ui.WelcomeActivity;
import com.pelsavio.tmmssuite.consumer.main.ui.RemoteConfigViewerActivity;
import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.service.LicensePreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import localconfig.LocalConfigStore;
import remoteconfig.RemoteConfigServer;

/** The remote settings fetched from the service stand-in: by the welcome screen, by the viewer, and a failed fetch. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigFetchTest {
    private Application app;
    private RemoteConfigServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = RemoteConfigServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
        // Undoes the EULA acceptance the welcome flow stores, so every test starts unaccepted.
        LicensePreferences.getInstance(app).setEulaAccepted(false);
    }

    @Test
    public void theWelcomeScreensFetchBringsTheServedSwitchIntoTheApp() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        LicensePreferences.getInstance(app).setEulaAccepted(false);
        server.put(RemoteConfigMgr.KEY_REALTIME_SCAN, "false");
        // Before any fetch the switch reads true, so a false read later can only come from the
        // served value.
        assertTrue(RemoteConfigMgr.getInstance().isRealtimeScanEnabled());

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.btn_welcome_accept).performClick();
        // The notification settings are asked first; the fetch starts on the way back.
        ShadowActivity.IntentForResult ask = Shadows.shadowOf(welcome).getNextStartedActivityForResult();
        // Cancelling the settings request brings the flow back to the welcome screen, which then
        // starts the fetch.
        Shadows.shadowOf(welcome).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);

        // The login screen starting is taken as the sign that the fetch is done; the read below
        // depends on that order.
        assertNotNull(LolaSignInTest.awaitStarted(app, LolaLoginActivity.class.getName()));
        // What DownloadMonitor reads before it scans a download.
        assertFalse(RemoteConfigMgr.getInstance().isRealtimeScanEnabled());
    }

    @Test
    public void theViewerListsTheFetchedValueAndALocalValueWinsWhileSwitchedOn() throws Exception {
        server.put(RemoteConfigMgr.KEY_AU_WIFI_DNS_IPS, "192.0.2.53");
        RemoteConfigViewerActivity viewer = Robolectric.buildActivity(RemoteConfigViewerActivity.class).setup().get();
        View forceFetch = viewer.findViewById(R.id.btn_force_fetch_remote_config);
        forceFetch.performClick();
        // The button is disabled while the fetch runs. Up to 200 checks at 25 ms, about 5 seconds,
        // each idling the main looper, let the result be delivered and the button re-enabled.
        for (int i = 0; i < 200 && !forceFetch.isEnabled(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }

        RecyclerView list = viewer.findViewById(R.id.remote_config_list);
        // Measuring the list and laying it out 10000 pixels tall binds its rows, so view holders
        // exist for lookup.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 10000);
        // The adapter has one row ahead of the keys, so the key at index k sits at position k + 1;
        // a key at index 3 is row 4.
        int row = RemoteConfigMgr.getInstance().getConfigKeys().indexOf(RemoteConfigMgr.KEY_AU_WIFI_DNS_IPS) + 1;
        RemoteConfigViewerActivity.RowViewHolder holder =
                (RemoteConfigViewerActivity.RowViewHolder) list.findViewHolderForAdapterPosition(row);
        assertEquals("192.0.2.53", holder.valueView.getText().toString());

        // With local values switched on, the getter returns the stored local value instead of the
        // fetched one.
        new LocalConfigStore().setLocalValueEnabled(true);
        new LocalConfigStore().setLocalValue(RemoteConfigMgr.KEY_AU_WIFI_DNS_IPS, "198.51.100.53");
        assertEquals("198.51.100.53", RemoteConfigMgr.getInstance().getAuWifiDnsIps());
    }

    @Test
    public void aFetchFromAStoppedServerReportsFalseAndKeepsTheValuesInForce() throws Exception {
        server.put(RemoteConfigMgr.KEY_REMOVE_OLD_VB, "true");
        // A successful fetch puts the served true value in force.
        assertTrue(fetch());
        assertTrue(RemoteConfigMgr.getInstance().isRemoveOldVbEnabled());

        server.stop();
        // The fetch against the stopped server reports false, yet the value from the earlier
        // successful fetch is kept, not reset.
        assertFalse(fetch());
        assertTrue(RemoteConfigMgr.getInstance().isRemoveOldVbEnabled());
    }

    /** A fetch for a waiting screen, as the welcome screen starts it; what it reports. */
    private static boolean fetch() throws InterruptedException {
        // A one-element array lets the anonymous callback set the result; null means nothing has
        // been reported yet.
        Boolean[] reported = {null};
        RemoteConfigMgr.getInstance().fetch(new RemoteConfigMgr.FetchCallback() {
            @Override
            public void onFetchFinished(boolean fetchSucceed) {
                reported[0] = fetchSucceed;
            }

            @Override
            public boolean isFetchInProgress() {
                return true;
            }
        }, new Handler(Looper.getMainLooper()));
        // Waits at most about 5 seconds. If nothing is reported, unboxing the null result throws
        // instead of returning a value.
        for (int i = 0; i < 200 && reported[0] == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        return reported[0];
    }
}
