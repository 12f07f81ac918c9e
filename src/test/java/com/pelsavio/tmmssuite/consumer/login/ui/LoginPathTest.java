/*
 * Walks the first-start screens with Robolectric, one hop at a time: each test builds an activity,
 * reads the intent it started from its shadow, and builds the next activity from that intent, so
 * Login, LandingPage, WelcomeActivity and the notices and login that follow are checked in order.
 * newUser clears the EULA and data-notice consents before each test, and signOut clears the token
 * and EULA flags after it, because LicensePreferences is a singleton that survives from one test's
 * Application to the next. The landing page's hand-off is reached by advancing the main looper's
 * clock rather than by waiting.
 */
package com.pelsavio.tmmssuite.consumer.login.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pelsavio.tmmssuite.license.LolaManager;
import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.service.LicensePreferences;
import com.pelsavio.tmmssuite.tracker.TrackedLauncher;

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

import java.time.Duration;

import app.login.LoginClient;

@RunWith(RobolectricTestRunner.class)
public class LoginPathTest {
    /**
     * The current test's Application, set in newUser and used again by signOut to reach the same
     * preferences.
     */
    private Application app;

    @Before
    public void newUser() {
        // The device's shared storage (a phone has one; Robolectric's host starts with none).
        ShadowEnvironment.addExternalDir("sdcard");
        app = RuntimeEnvironment.getApplication();
        // The preferences are kept by a singleton that outlives one test's Application.
        LicensePreferences.getInstance(app).setEulaAccepted(false);
        // The data-notice consent must start false, because the data-notice test asserts that
        // accepting turns it true.
        LicensePreferences.getInstance(app).setDcnAccepted(false);
    }

    @After
    public void signOut() {
        // Clears the sign-in that the landing-page routing test creates, so a later test does not
        // start signed in.
        LolaManager.clearAuthToken();
        LicensePreferences.getInstance(app).setEulaAccepted(false);
        // Also resets the new-EULA requirement, so the next test starts as a fresh install rather
        // than as an update.
        LicensePreferences.getInstance(app).setRequireNewEula(false);
    }

    /**
     * Returns the class name of the next started activity, or null when the activity has started
     * none. Each call takes one entry off the shadow's queue, so a second call returns the start
     * after it.
     */
    private static String next(Activity activity) {
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Moves the main looper's virtual clock forward by the given seconds and runs whatever falls
     * due, with no real sleep.
     */
    private static void idleSeconds(long seconds) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void newUserGoesFromLoginThroughTheLandingPageToTheWelcomeScreen() {
        // setup() runs create, start and resume. For a user who has not accepted, Login's first
        // start is the landing page with need_show_eula set.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        Intent landing = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(LandingPage.class.getName(), landing.getComponent().getClassName());
        assertTrue(landing.getBooleanExtra("need_show_eula", false));

        LandingPage page = Robolectric.buildActivity(LandingPage.class, landing).setup().get();
        // Nothing is started at once: the landing page hands on only after a delay, so one idled
        // second is what produces the WelcomeActivity start.
        assertNull(next(page));
        idleSeconds(1);
        assertEquals(WelcomeActivity.class.getName(), next(page));
    }

    @Test
    public void theStartAfterAnUpdateThatNeedsTheNewEulaLeadsToItsNotice() {
        // A user who had accepted the EULA of 3.5.0.1000 starts the updated app.
        LicensePreferences.getInstance(app).setEulaAccepted(true);
        LicensePreferences.getInstance(app).setVersion("3.5.0.1000");
        // app.onCreate is run again after the stored version is written, so the start-up code
        // reads an accepted EULA from an older version as it would on the first start after an
        // update.
        app.onCreate();

        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // The intent Login started is passed straight into LandingPage, so the extras Login set
        // reach it.
        LandingPage page = Robolectric.buildActivity(LandingPage.class, Shadows.shadowOf(login).getNextStartedActivity()).setup().get();
        idleSeconds(1);
        Intent welcome = Shadows.shadowOf(page).getNextStartedActivity();
        assertEquals(TransferEulaNoticeActivity.class.getName(),
                next(Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get()));
    }

    @Test
    public void welcomeOpensTheDataNoticeWhoseAcceptStoresTheConsent() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent notice = Shadows.shadowOf(welcome).getNextStartedActivity();
        assertEquals(DataEulaCheckActivity.class.getName(), notice.getComponent().getClassName());

        DataEulaCheckActivity data = Robolectric.buildActivity(DataEulaCheckActivity.class, notice).setup().get();
        // Accepting stores the consent and finishes the notice; isFinishing reports the finish
        // call even though Robolectric does not destroy the activity.
        data.findViewById(R.id.btn_welcome_accept).performClick();

        assertTrue(LicensePreferences.getInstance(app).isDcnAccepted());
        assertTrue(data.isFinishing());
    }

    @Test
    public void acceptingTheWelcomeAsksForNotificationsThenOpensTheLoginScreen() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The welcome screen's first start is the data notice. It is taken off the queue here so
        // the next query returns the notification request.
        Shadows.shadowOf(welcome).getNextStartedActivity(); // the data notice

        welcome.findViewById(R.id.btn_welcome_accept).performClick();
        ShadowActivity.IntentForResult ask = Shadows.shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(NotificationPermRequestActivity.class.getName(), ask.intent.getComponent().getClassName());
        // receiveResult is later given this same intent, which is how the result is matched back
        // to the request.
        assertEquals(1000, ask.requestCode);
        assertTrue(LicensePreferences.getInstance(app).isEulaAccepted());

        // A cancelled result, as when the user declines notifications, still moves the flow on to
        // the login.
        Shadows.shadowOf(welcome).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        // The remote settings' fetch runs off the main thread; the login opens whether it succeeds or fails.
        assertNotNull(LolaSignInTest.awaitStarted(app, LolaLoginActivity.class.getName()));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void afterTheEulaTheLandingPageRoutesByTheStoredSignIn() {
        LicensePreferences.getInstance(app).setEulaAccepted(true);
        // With the EULA accepted and need_show_eula false, the landing page skips the welcome
        // screen and chooses its target by the stored sign-in.
        Intent noEula = new Intent(app, LandingPage.class).putExtra("need_show_eula", false);

        LandingPage signedOut = Robolectric.buildActivity(LandingPage.class, noEula).setup().get();
        idleSeconds(1);
        assertEquals(LolaLoginActivity.class.getName(), next(signedOut));

        // These two calls put the client into a signed-in state, which the second landing page
        // built below then reads.
        LoginClient.getInstance().sendRequestData("id-token");
        LolaManager.INSTANCE.init();
        LandingPage signedIn = Robolectric.buildActivity(LandingPage.class, noEula).setup().get();
        idleSeconds(1);
        Intent launcher = Shadows.shadowOf(signedIn).getNextStartedActivity();
        assertEquals(TrackedLauncher.class.getName(), launcher.getComponent().getClassName());
        // The default of 0 makes a missing trigger extra fail, not just a wrong value.
        assertEquals(1, launcher.getIntExtra(TrackedLauncher.triggerKey, 0));

        TrackedLauncher tracked = Robolectric.buildActivity(TrackedLauncher.class, launcher).setup().get();
        // The main entry is compared by its class name as a string.
        assertEquals("com.pelsavio.tmmssuite.consumer.main.ui.TmmsSuiteComMainEntry", next(tracked));
    }
}
