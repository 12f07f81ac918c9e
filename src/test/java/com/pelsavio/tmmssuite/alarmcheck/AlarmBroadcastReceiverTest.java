/*
 * Checks the notifications that alarms drive. Application start leaves two alarms scheduled, the
 * EULA reminder and the status check. Firing the reminder posts notification 33333, and running
 * CheckNotificationAlarmReceiver after every notification is cancelled puts back notification
 * 30000. Both notifications are opened through tap, which starts TrackedLauncher from the content
 * intent and returns the screen it opens.
 */
package com.pelsavio.tmmssuite.alarmcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.pelsavio.tmmssuite.tracker.TrackedLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The application's start sets the EULA reminder alarm while the EULA is not accepted; the alarm reaches
 * AlarmBroadcastReceiver, whose notification taps through TrackedLauncher into the welcome screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmBroadcastReceiverTest {

    /**
     * Matches scheduled alarms by the action of the intent their PendingIntent wraps; returns the
     * first match, or null when none is scheduled.
     */
    static PendingIntent alarmFor(Application app, String action) {
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = Shadows.shadowOf(alarm.operation).getSavedIntent();
            if (action.equals(intent.getAction())) {
                return alarm.operation;
            }
        }
        return null;
    }

    /** Opens a notification's tap target as the system does and returns the screen TrackedLauncher starts. */
    public static Intent tap(Notification notification) {
        Intent tapped = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TrackedLauncher.class.getName(), tapped.getComponent().getClassName());
        // Only create runs before the started activity is read, so the launcher must start its
        // target while it is being created.
        TrackedLauncher launcher = Robolectric.buildActivity(TrackedLauncher.class, tapped).create().get();
        return Shadows.shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void theEulaReminderAlarmPostsTheNotificationThatOpensTheWelcomeScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Nothing in the test schedules these alarms; they must already exist from the
        // application's start.
        PendingIntent reminder = alarmFor(app, AlarmBroadcastReceiver.ACTION_EULA_NOTIFICATION);
        assertNotNull(reminder);
        assertNotNull(alarmFor(app, CheckNotificationAlarmReceiver.ACTION_CHECK_NOTIFICATION));

        // send() delivers the broadcast through the main looper, so idling it lets the receiver
        // run and post the notice.
        reminder.send();
        ShadowLooper.idleMainLooper();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification eula = Shadows.shadowOf(nm).getNotification(33333);
        assertNotNull(eula);
        assertEquals("com.pelsavio.tmmssuite.consumer.login.ui.WelcomeActivity", tap(eula).getComponent().getClassName());
    }

    @Test
    public void theHourlyStatusCheckPutsTheUnprotectedNotificationBackWhichOpensTheMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing everything first proves the status notice comes from this receiver call and not
        // from startup.
        nm.cancelAll();
        new CheckNotificationAlarmReceiver().onReceive(app, new Intent(CheckNotificationAlarmReceiver.ACTION_CHECK_NOTIFICATION));
        Notification status = Shadows.shadowOf(nm).getNotification(30000);
        assertNotNull(status);
        assertEquals("com.pelsavio.tmmssuite.consumer.main.ui.TmmsSuiteComMainEntry", tap(status).getComponent().getClassName());
    }
}
