/*
 * Signs in with LolaSignInTest.signIn, then drives LolaLogoutActivity with two request codes: 1000
 * logs out with result 1, and 1001 unsubscribes with result 2; both clear the auth token. For the
 * unsubscribe, the result is handed back to SettingsActivity, which opens the unsubscribe URL in a
 * VIEW intent and finishes. tearDown resets the agreement that signIn accepts, since the
 * preference singleton outlives the test.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pelsavio.tmmssuite.consumer.login.ui.LolaSignInTest;
import com.pelsavio.tmmssuite.license.LolaManager;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LolaLogoutTest {

    @After
    public void tearDown() {
        LolaSignInTest.forgetAgreement();
    }

    /**
     * Opens the logout screen with the request code as its extra and presses logout, then idles
     * the looper up to 200 times 25 ms, about five seconds, until the screen finishes. The screen
     * is returned even if it never finished, so the caller's assertions report it.
     */
    private static LolaLogoutActivity confirm(int request) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LolaLogoutActivity.class)
                .putExtra("lola.logout.request", request);
        LolaLogoutActivity screen = Robolectric.buildActivity(LolaLogoutActivity.class, intent).setup().get();
        screen.onLogout();
        for (int i = 0; i < 200 && !screen.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        return screen;
    }

    @Test
    public void logoutAndUnsubscribeDropTheSignInAndUnsubscribeOpensTheAuIdSite() throws Exception {
        LolaSignInTest.signIn();
        LolaLogoutActivity logout = confirm(1000);
        assertTrue(logout.isFinishing());
        assertEquals(1, Shadows.shadowOf(logout).getResultCode());
        assertNull(LolaManager.getAuthToken());

        // Unsubscribe from the settings screen: confirmed, it logs out and opens the au ID site.
        LolaSignInTest.signIn();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings_fragment_container);
        fragment.findPreference("auid_unsubscribe_preference").performClick();
        ShadowActivity.IntentForResult asked = Shadows.shadowOf(settings).getNextStartedActivityForResult();
        // Tapping the unsubscribe preference starts the logout screen for a result, with request
        // code 1001.
        assertEquals(1001, asked.intent.getIntExtra("lola.logout.request", 0));
        LolaLogoutActivity unsubscribe = confirm(1001);
        assertEquals(2, Shadows.shadowOf(unsubscribe).getResultCode());
        assertNull(LolaManager.getAuthToken());

        // Robolectric does not route one activity's result to another, so the unsubscribe result
        // code 2 is handed to the settings screen by hand.
        Shadows.shadowOf(settings).receiveResult(asked.intent, 2, null);
        ShadowLooper.idleMainLooper();
        Intent site = Shadows.shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(settings.getString(R.string.auid_unsubscribe_url), site.getDataString());
        assertTrue(settings.isFinishing());
    }
}
