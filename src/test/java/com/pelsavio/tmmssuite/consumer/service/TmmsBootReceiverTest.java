/*
 * Checks TmmsBootReceiver against WorkManager and the notification manager. A time-zone change
 * must replace the enqueued license check with new work, registering the update alarm must enqueue
 * nothing yet, and boot posts notification 30000 only after the EULA is accepted. pendingWorkId
 * reads WorkManager's state by tag, and the EULA flag in LicensePreferences gates each case.
 */
package com.pelsavio.tmmssuite.consumer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.pelsavio.tmmssuite.background.work.TmmsWorkTags;
import com.pelsavio.tmmssuite.service.ECScheduler;
import com.pelsavio.tmmssuite.service.LicensePreferences;
import com.pelsavio.tmmssuite.service.NetworkJobManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.List;

import app.prefs2.AppPrefs;

/**
 * Time, time zone and locale changes enqueue the stored alarms again; boot posts the status notification.
 */
@RunWith(RobolectricTestRunner.class)
public class TmmsBootReceiverTest {

    /** LicensePreferences outlives the test's application: the next test starts with the EULA not accepted. */
    @After
    public void tearDown() {
        LicensePreferences.getInstance(RuntimeEnvironment.getApplication()).setEulaAccepted(false);
    }

    /**
     * Blocks on the WorkManager future and returns the id of the first ENQUEUED work with the tag,
     * or null. Cancelled, running and finished work are skipped, so replaced work no longer
     * counts.
     */
    private static String pendingWorkId(Application app, String tag) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosByTag(tag).get();
        for (WorkInfo info : infos) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                return info.getId().toString();
            }
        }
        return null;
    }

    @Test
    public void aTimeZoneChangeEnqueuesTheStoredAlarmAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LicensePreferences.getInstance(app).setEulaAccepted(true);
        ECScheduler.scheduleLicenseCheck(app);
        String first = pendingWorkId(app, TmmsWorkTags.SCHEDULED_EC_CHECK.getTag());
        assertNotNull(first);

        // The receiver is called directly with the broadcast intent, as the system would deliver
        // it.
        new TmmsBootReceiver().onReceive(app, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        String second = pendingWorkId(app, TmmsWorkTags.SCHEDULED_EC_CHECK.getTag());
        assertNotNull(second);
        // A different id shows the stored alarm was enqueued as new work rather than left as the
        // first request.
        assertNotEquals(first, second);
    }

    @Test
    public void theUpdateAlarmWaitsForTheLicensedThreatScan() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LicensePreferences.getInstance(app).setEulaAccepted(true);
        AppPrefs.getInstance(app).setUpdateInterval(7);
        TmmsBootReceiver.registerUpdateAlarm(app, NetworkJobManager.getInstance(app));
        // Even with the EULA accepted and an interval of 7, no CHECK_UPDATE work is enqueued.
        assertNull(pendingWorkId(app, TmmsWorkTags.CHECK_UPDATE.getTag()));
    }

    @Test
    public void bootPostsTheStatusNotificationOnlyOnceTheEulaIsAccepted() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        new TmmsBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling two seconds of looper time runs any delayed posts the receiver made before the
        // check.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The EULA is not accepted yet, since tearDown resets it after each test.
        assertNull(Shadows.shadowOf(nm).getNotification(30000));

        // From here on the flag is set; tearDown clears it again.
        LicensePreferences.getInstance(app).setEulaAccepted(true);
        // The system's broadcast reaches both boot receivers of the manifest (BootCompletedReceiver runs
        // the boot actions of the app's action registry, which names none).
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(Shadows.shadowOf(nm).getNotification(30000));
    }
}
