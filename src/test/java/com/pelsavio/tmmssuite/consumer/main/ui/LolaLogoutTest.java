package com.pelsavio.tmmssuite.consumer.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pelsavio.tmmssuite.consumer.login.ui.LolaSignInTest;
import com.pelsavio.tmmssuite.license.LolaManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LolaLogoutTest {

    @After
    public void tearDown() {
        LolaSignInTest.forgetAgreement();
    }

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
    public void logoutAndUnsubscribeDropTheSignInAndTellTheSettingsWhichWasAsked() throws Exception {
        LolaSignInTest.signIn();
        LolaLogoutActivity logout = confirm(1000);
        assertTrue(logout.isFinishing());
        assertEquals(1, Shadows.shadowOf(logout).getResultCode());
        assertNull(LolaManager.getAuthToken());

        LolaSignInTest.signIn();
        LolaLogoutActivity unsubscribe = confirm(1001);
        assertTrue(unsubscribe.isFinishing());
        assertEquals(2, Shadows.shadowOf(unsubscribe).getResultCode());
        assertNull(LolaManager.getAuthToken());
    }
}
