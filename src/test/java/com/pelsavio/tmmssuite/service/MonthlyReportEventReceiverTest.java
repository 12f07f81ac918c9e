/*
 * Runs two Robolectric checks of the monthly report flow. In the first, a TrackedLauncher started
 * with trigger extra 16 must start ReportMainActivity, finish itself, and move the stored
 * next-report time past the current clock. In the second, a show_notification broadcast sent with
 * no licence must leave nothing posted under notification id 60002. Each test drains the main
 * looper before asserting, so work posted to the main thread has run first.
 */
package com.pelsavio.tmmssuite.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pelsavio.tmmssuite.tracker.TrackedLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MonthlyReportEventReceiverTest {

    /** The notification's tap: TrackedLauncher with Trigger 16 opens the report and re-arms the next one. */
    @Test
    public void theMonthlyReportTapOpensTheReport() {
        Application app = RuntimeEnvironment.getApplication();
        // The trigger number travels as an int extra under TrackedLauncher.triggerKey, and the
        // launcher decides from it which screen to open.
        Intent tap = new Intent(app, TrackedLauncher.class).putExtra(TrackedLauncher.triggerKey, 16);
        TrackedLauncher launcher = Robolectric.buildActivity(TrackedLauncher.class, tap).setup().get();
        // Without this drain, messages the launcher posted would still be queued when the started
        // activity and the stored time are read.
        ShadowLooper.idleMainLooper();

        // getNextStartedActivity pops the first recorded start, so this is the activity the
        // launcher opened.
        Intent started = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.pelsavio.tmmssuite.consumer.appreport.activity.ReportMainActivity",
                started.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        // set_next reached the receiver: the next report lies ahead of now
        assertTrue(LicensePreferences.getInstance(app).getNextMonthlyReportTime() > System.currentTimeMillis());
    }

    /** The notification itself is a Smart Pass one: with the licence refused nothing is posted. */
    @Test
    public void showNotificationPostsNothingWithoutTheLicence() {
        Application app = RuntimeEnvironment.getApplication();
        // The stored time is fixed at 0 before the broadcast, so the receiver starts from a known
        // value.
        LicensePreferences.getInstance(app).setNextMonthlyReportTime(0L);
        // setPackage makes the broadcast explicit to this app, so only this app's own receivers
        // get it.
        app.sendBroadcast(new Intent("com.pelsavio.tmms.mr.show_notification").setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotification gives null when nothing was posted under that id, and that is the
        // outcome expected without the licence.
        assertNull(Shadows.shadowOf(manager).getNotification(60002));
    }
}
