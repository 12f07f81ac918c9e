package com.pelsavio.tmmssuite.consumer.login.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.lanretix.android.lola.client.oidc.CustomURLSchemeReceiveActivity;
import com.lanretix.android.lola.client.oidc.OidcCustomTabsActivity;
import com.pelsavio.tmmssuite.consumer.main.ui.TmmsSuiteComMainEntry;
import com.pelsavio.tmmssuite.license.LolaManager;
import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.service.LicensePreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LolaSignInTest {

    /**
     * Waits for the sign-in coroutines (they run off the main thread) to start the next activity.
     */
    public static Intent awaitStarted(Application app, String className) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = Shadows.shadowOf(app).getNextStartedActivity();
            while (next != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(className)) {
                    return next;
                }
                next = Shadows.shadowOf(app).getNextStartedActivity();
            }
            Thread.sleep(25);
        }
        return null;
    }

    /**
     * Signs in from the au ID login screen through the sign-in stand-in: the button opens the
     * authorization page, the browser's redirect comes back through the custom URL scheme. Returns
     * once the login screen has gone on to the main screen.
     */
    public static LolaLoginActivity signIn() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // A new user first agrees to the licence agreement: the landing page hands on to the
        // welcome screen. The device has external storage, which the host lacks.
        ShadowEnvironment.addExternalDir("sdcard");
        Robolectric.buildActivity(LandingPage.class).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent welcome = awaitStarted(app, WelcomeActivity.class.getName());
        assertNotNull(welcome);
        Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get()
                .findViewById(R.id.btn_welcome_accept).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(LicensePreferences.getInstance(app).isEulaAccepted());
        Shadows.shadowOf(app).clearNextStartedActivities();

        LolaLoginActivity login = Robolectric.buildActivity(LolaLoginActivity.class).setup().get();
        login.onClose();
        Intent tabs = awaitStarted(app, OidcCustomTabsActivity.class.getName());
        assertNotNull("the authorization page is opened", tabs);
        Uri authUrl = Uri.parse(tabs.getStringExtra("com.lanretix.android.lola.oidcAuthenticationUrl"));
        ActivityController<OidcCustomTabsActivity> tabsActivity =
                Robolectric.buildActivity(OidcCustomTabsActivity.class, tabs).setup();

        Uri redirect = Uri.parse(app.getPackageName() + "://auidlogin?code=code-1&state="
                + authUrl.getQueryParameter("state"));
        Robolectric.buildActivity(CustomURLSchemeReceiveActivity.class,
                new Intent(Intent.ACTION_VIEW, redirect)).setup();
        Intent forwarded = awaitStarted(app, OidcCustomTabsActivity.class.getName());
        assertNotNull("the redirect goes back to the waiting page", forwarded);
        tabsActivity.newIntent(forwarded);
        assertNotNull("the main screen follows the sign-in",
                awaitStarted(app, TmmsSuiteComMainEntry.class.getName()));
        return login;
    }

    /**
     * The app's preference holders outlive a test: leave the agreement unaccepted for the next.
     */
    public static void forgetAgreement() {
        LicensePreferences.getInstance(RuntimeEnvironment.getApplication()).setEulaAccepted(false);
    }

    @After
    public void tearDown() {
        forgetAgreement();
    }

    @Test
    public void aNewUserSignsInThroughTheStandInAndReachesTheMainScreen() throws Exception {
        LolaLoginActivity login = signIn();

        assertTrue(login.isFinishing());
        assertNotNull(LolaManager.getAuthToken());
        assertFalse(LolaManager.getAuthToken().isEmpty());
    }
}
