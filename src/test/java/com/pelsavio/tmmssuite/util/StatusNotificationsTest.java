/*
 * Puts the app in the unlicensed state with the EULA accepted and asks each notification helper to
 * refresh. The ongoing-protection and disabled-features helpers report that they showed nothing.
 * After all three calls exactly one notification is posted, under id 30000. The expired status
 * counts as shown, and tapping that notification opens the main entry screen. tearDown clears the
 * EULA flag set by the test.
 */
package com.pelsavio.tmmssuite.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.pelsavio.tmmssuite.alarmcheck.AlarmBroadcastReceiverTest;
import com.pelsavio.tmmssuite.service.LicensePreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Without a licence (the licence stand-in refuses), the status notification is the unprotected one; the
 * protected-state notifications (ongoing protection, disabled features, accessibility off) stay away.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusNotificationsTest {

    @After
    public void tearDown() {
        // JUnit runs this after each test even when an assertion failed, so the accepted EULA
        // never carries into a later test that reads the same preferences.
        LicensePreferences.getInstance(RuntimeEnvironment.getApplication()).setEulaAccepted(false);
    }

    @Test
    public void withoutALicenceOnlyTheUnprotectedStatusShows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Gives the device a shared-storage directory, which Robolectric's host starts without,
        // before any helper runs.
        ShadowEnvironment.addExternalDir("sdcard");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears anything posted earlier so that the count of one below covers only the three
        // refresh calls.
        nm.cancelAll();
        LicensePreferences.getInstance(app).setEulaAccepted(true);

        assertFalse(ServiceNotification4Ongoing.showOngoingNotification(app, 0));
        assertFalse(DisabledFeaturesNotificationVisibility.getInstance(app).updateStatus());
        ServiceNotification4Accessibility.refreshNotification(app);

        assertEquals(1, Shadows.shadowOf(nm).getAllNotifications().size());
        // The single notification must be the one posted under id 30000. A null here would fail
        // the tap check further down.
        Notification status = Shadows.shadowOf(nm).getNotification(30000);
        assertTrue(ExpiredNotification.isExpiredShown(app));
        // Whatever tap returns for the notification must have the main entry screen as its
        // component.
        assertEquals("com.pelsavio.tmmssuite.consumer.main.ui.TmmsSuiteComMainEntry",
                AlarmBroadcastReceiverTest.tap(status).getComponent().getClassName());
    }
}
