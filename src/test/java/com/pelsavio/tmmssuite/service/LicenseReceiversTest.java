/*
 * Sends the broadcasts the licence receivers react to, and checks the preferences, pending jobs
 * and notifications they leave. Before each test the licence is set to service NONE. Setup also
 * clears JobIntentService's static enqueuer map by reflection and gives the device an id and
 * storage through LicenseScheduleTest's helper. Each broadcast is followed by idling the main
 * looper, so receivers run before the assertions. Pending jobs are read from the JobScheduler by
 * id; id 10004 is the one the assertions tie to ECScheduler's regular check. The network test runs
 * a local SeatServer on the app's API host and calls NetworkCommunicationService directly, polling
 * until the registration request arrives.
 */
package com.pelsavio.tmmssuite.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelsavio.tmmssuite.consumer.login.ui.LolaSignInTest;
import com.pelsavio.tmmssuite.license.LicenseAdapter4KDDI.KDDIServices;
import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.license.LicenseSnapshot;

import androidx.core.app.JobIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.Map;

import resources.ResourceIds;
import seatservice.SeatServer;

/**
 * The licence-schedule receivers, reached through the broadcasts the app sends or registers for,
 * in the refused-licence state (no service).
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseReceiversTest {
    /**
     * 3 × 60 × 60 × 1000 = 10,800,000 ms, the retry delay stored after a scheduled check fails.
     */
    private static final long THREE_HOURS = 3L * 60 * 60 * 1000;
    private static final long DAY = 24L * 60 * 60 * 1000;
    private Application app;
    private LicensePreferences prefs;

    @Before
    public void refusedLicence() throws ReflectiveOperationException {
        // JobIntentService keeps the job scheduler of the first test's application: start it afresh.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        // The field is private and static, so it is made accessible and read with a null receiver.
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        LicenseScheduleTest.deviceHasIdAndStorage(app);
        prefs = LicensePreferences.getInstance(app);
        // Every test starts refused, with no service, serial or key.
        LicenseManager.dispatch(app, new LicenseSnapshot(KDDIServices.NONE, null, null));
    }

    @After
    public void tearDown() {
        LolaSignInTest.forgetAgreement();
    }

    /**
     * getPendingJob returns null when no job with that id is pending, which the negative checks
     * rely on.
     */
    private JobInfo pendingJob(int id) {
        return ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(id);
    }

    private void broadcast(String action) {
        // setPackage limits delivery to this app's receivers.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aScheduledCheckErrorSetsAThreeHourRetryAndItsSuccessTheRegularCheck() {
        // The scheduler's current job id is set to the same id the error and success broadcasts
        // carry.
        ECScheduler.currentJobId = "job-ec-1";
        long before = System.currentTimeMillis();
        ECErrorProcessor.sendErrorBroadcast("job-ec-1");
        ShadowLooper.idleMainLooper();

        long retryAt = prefs.getAuspassNextScheduleEcTime();
        // The retry time is three hours after some moment during the broadcast, so it is bounded
        // by the clock read before and after it.
        assertTrue(retryAt >= before + THREE_HOURS && retryAt <= System.currentTimeMillis() + THREE_HOURS);
        // getNextRetryDelay returns the stored absolute time itself, not a remaining interval.
        assertEquals(retryAt, ECScheduler.getNextRetryDelay(app));

        // Set to 3 so the success can be seen resetting the count to 1.
        prefs.setAuspassScheduleEcRetryCount(3);
        ECErrorProcessor.sendSuccessBroadcast("job-ec-1");
        ShadowLooper.idleMainLooper();

        assertEquals(1, prefs.getAuspassScheduleEcRetryCount());
        assertNotNull("the regular check is handed to ECScheduler", pendingJob(10004));
    }

    @Test
    public void theRetryAlarmRetriesThreeTimesThenFallsBackToTheRegularCheck() {
        // Starting at 3, the retry alarm raises the count to 4, keeps the retrying flag set and
        // leaves job 10004 pending.
        prefs.setAuspassScheduleEcRetryCount(3);
        broadcast("tmms.retry.check.license.alarm.came");
        assertEquals(4, prefs.getAuspassScheduleEcRetryCount());
        assertTrue(prefs.isAuspassScheduleEcRetrying());
        assertNotNull(pendingJob(10004));

        // The registration retry alarm resets the count to 1 and clears the retrying flag.
        broadcast("tmms.retry.registration.alarm.came");
        assertEquals(1, prefs.getAuspassScheduleEcRetryCount());
        assertFalse(prefs.isAuspassScheduleEcRetrying());
    }

    @Test
    public void aClockChangeForgetsTheLatestCheckTimes() {
        // Both latest check times get real values, so their reset to -1 is visible.
        prefs.setAuspassLatestEcTimeFromMainUi(System.currentTimeMillis());
        prefs.setAuspassLatestEcSuccessTimeFromMainUi(System.currentTimeMillis());

        broadcast(Intent.ACTION_TIME_CHANGED);

        assertEquals(-1, prefs.getAuspassLatestEcTimeFromMainUi());
        assertEquals(-1, prefs.getAuspassLatestEcSuccessTimeFromMainUi());
    }

    @Test
    public void aDateChangeWithoutALicenceClearsTheScanNotificationsAndShowsTheExpiredOne() {
        prefs.setEulaAccepted(true);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts notification 50000 in the app's channel so its removal on the date change can be
        // checked.
        nm.notify(50000, new Notification.Builder(app, "TMMS_NOTIFICATION_CHANNEL")
                .setSmallIcon(android.R.drawable.stat_notify_error).build());

        app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        ShadowLooper.idleMainLooper();

        // Without a licence, the date change removes 50000 and posts 30000, the expired notice.
        assertNull(Shadows.shadowOf(nm).getNotification(50000));
        assertNotNull("the expired notification", Shadows.shadowOf(nm).getNotification(30000));
    }

    @Test
    public void whenTheNetworkComesBackTheParkedJobsAreRetried() throws Exception {
        // The seat server answers on the API host the app reads from its resources, and
        // useTrustStore is set before start.
        SeatServer seats = new SeatServer(app.getString(ResourceIds.apiHost));
        seats.useTrustStore();
        seats.start();
        try {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With a null active network, the connectivity broadcast makes getNetworkAvailable
            // false.
            Shadows.shadowOf(cm).setActiveNetworkInfo(null);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            ShadowLooper.idleMainLooper();
            assertFalse(NetworkCommunicationService.getNetworkAvailable());
            // A stored job left waiting for the network (every job this version builds is sent
            // once, so only a stored one waits).
            NetworkCommunicationService service = Robolectric.buildService(NetworkCommunicationService.class).create().get();
            NetworkJobManager.getInstance(app).registerFreeTrial();
            JobStore store = JobStore.getInstance(app);
            for (JobStore.MemoryJob job : store.getJobsByStatus("status_initial")) {
                Object[] args = job.arguments.arguments;
                // The last argument is the job id, the same key runQueuedJobs uses. Each initial
                // job is moved to status_waitnetwork.
                store.updateJobStatus((String) args[args.length - 1], "status_waitnetwork");
            }
            assertFalse(store.getJobsByStatus("status_waitnetwork").isEmpty());

            // A connected Wi-Fi network, announced by the same broadcast, makes the network
            // available again.
            Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            ShadowLooper.idleMainLooper();

            assertTrue(NetworkCommunicationService.getNetworkAvailable());
            JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            boolean recovery = false;
            // Any pending job whose service is NetworkCommunicationService counts; its id is not
            // checked.
            for (JobInfo info : js.getAllPendingJobs()) {
                recovery |= info.getService().getClassName().equals(NetworkCommunicationService.class.getName());
            }
            assertTrue("the recovery is handed to NetworkCommunicationService", recovery);

            // The recovery the job scheduler runs: the registration is sent again and refused.
            service.onHandleWork(new Intent("com.pelsavio.job.recovery.network"));
            // Polls up to 100 times at 50 ms, about five seconds, idling the looper so handlers
            // posted by the request can run.
            for (int i = 0; i < 100 && !seats.getRequests().contains("POST /v2/api_auth.access_token"); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertTrue(seats.getRequests().contains("POST /v2/api_auth.access_token"));
            // The waiting job was taken up, and the refusal leaves the licence at NONE.
            assertTrue(store.getJobsByStatus("status_waitnetwork").isEmpty());
            assertEquals(KDDIServices.NONE, LicenseManager.getServices(app));
        } finally {
            seats.stop();
        }
    }

    @Test
    public void theRetryActionIsHandedToECSchedulerAndTheBareAlarmIgnored() {
        // From Android 12 on an alarm comes relayed by AlarmBroadcastWork; the bare one is old.
        broadcast("tmms.check.license.alarm.came");
        // The bare alarm schedules nothing, so job 10004 is absent.
        assertNull(pendingJob(10004));

        // The retry action does leave job 10004 pending.
        broadcast("tmms.do.retry.check.license");
        assertNotNull(pendingJob(10004));
    }

    @Test
    public void theTrialNoticeTellsTheDaysLeft() {
        long now = System.currentTimeMillis();
        // Three days before the trial ends (the serial holds the end, the key the activation).
        LicenseManager.dispatch(app, new LicenseSnapshot(KDDIServices.FREE_TRIAL,
                String.valueOf(now + 3 * DAY), String.valueOf(now - 27 * DAY)));
        String action = "com.pelsavio.tmmssuite.GetLicenseFreeTrialRequest.succ";
        // IntentComponentResolver gives the components registered for the action, and each gets
        // the broadcast addressed to it explicitly.
        for (ComponentName component : IntentComponentResolver.getComponentsForAction(action)) {
            app.sendBroadcast(new Intent(action).setComponent(component));
        }
        ShadowLooper.idleMainLooper();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 60000 carries the trial notice. An end three days ahead yields "3 days
        // left".
        Notification notice = Shadows.shadowOf(nm).getNotification(60000);
        assertEquals("3 days left in your free trial.",
                notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
