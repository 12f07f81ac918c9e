/*
 * Runs the licence check and the free-trial registration end to end against two local servers:
 * RobinDataServer for the data service and SeatServer for the seat service. Setup gives the device
 * an id and storage, starts both servers and writes the debug preferences that send
 * RobinConfigurationPreference to the data server. Teardown forgets the sign-in agreement and
 * stops both servers. Since no job scheduler runs the queued work, runQueuedJobs feeds each new
 * initial job from JobStore to NetworkCommunicationService until the queue stays quiet. Both tests
 * end with the seat service refusing the trial and the licence left at NONE.
 */
package com.pelsavio.tmmssuite.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.pelsavio.tmmssuite.consumer.login.ui.LolaSignInTest;
import com.pelsavio.tmmssuite.license.LicenseAdapter4KDDI;
import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.tracker.TrackedLauncher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import resources.ResourceIds;
import seatservice.SeatServer;
import standin.RobinDataServer;

@RunWith(RobolectricTestRunner.class)
public class LicenseScheduleTest {
    private RobinDataServer robin;
    private SeatServer seats;
    private Application app;

    @Before
    public void startStandIns() throws Exception {
        app = RuntimeEnvironment.getApplication();
        deviceHasIdAndStorage(app);
        robin = new RobinDataServer();
        robin.start();
        seats = new SeatServer(app.getString(ResourceIds.apiHost));
        seats.useTrustStore();
        seats.start();
        // Done last, once the data server has a URL to point at.
        pointAtDataService(app, robin.getUrl());
    }

    @After
    public void stopStandIns() {
        LolaSignInTest.forgetAgreement();
        robin.stop();
        seats.stop();
    }

    /**
     * What a device has and the host lacks: an Android id and an external storage directory.
     */
    public static void deviceHasIdAndStorage(Context context) {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c1d5e7b8a60");
        ShadowEnvironment.addExternalDir("sdcard");
    }

    /**
     * The debug setting RobinConfigurationPreference reads: the "fake" data service at this URL.
     */
    public static void pointAtDataService(Context context, String url) throws ReflectiveOperationException {
        // The holder keeps the preferences of the first test's application: start it afresh.
        Field holder = RobinConfigurationPreference.class.getDeclaredField("INSTANCE");
        // The private static field is set to null with a null receiver, so no instance from an
        // earlier test's application is kept.
        holder.setAccessible(true);
        holder.set(null, null);
        // Mode 0 is private mode. commit writes at once, before any check reads these keys.
        context.getSharedPreferences("FAKE_ROBIN_PREF", 0).edit()
                .putString("test.fake.robin.type", "fake")
                .putString("test.fake.robin.url", url)
                .commit();
    }

    /**
     * Runs the jobs NetworkJobManager left for NetworkCommunicationService, as the job scheduler
     * would, until none is new.
     */
    private void runQueuedJobs(NetworkCommunicationService service, Set<String> done) throws InterruptedException {
        // A result handler may still be queueing its follow-up job when the service returns.
        for (int round = 0, idle = 0; round < 100 && idle < 20; round++) {
            // The loop stops after 100 rounds, or after 20 empty rounds in a row (about a second
            // of quiet at 50 ms each). Each round collects only jobs whose last argument, the job
            // id, is new.
            List<Intent> work = new ArrayList<>();
            for (JobStore.MemoryJob job : JobStore.getInstance(app).getJobsByStatus("status_initial")) {
                Object[] args = job.arguments.arguments;
                // Set.add returns false for an id already run, so a job still listed as initial is
                // not run twice.
                if (done.add((String) args[args.length - 1])) {
                    // The job type becomes the intent action, and the stored arguments go under
                    // job_run.
                    work.add(new Intent(job.jobType).putExtra("job_run", job.arguments));
                }
            }
            if (work.isEmpty()) {
                idle++;
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
                continue;
            }
            // Any new work resets the quiet count.
            idle = 0;
            for (Intent intent : work) {
                service.onHandleWork(intent);
                // Idled after each job, so handlers posted to the main thread can queue their
                // follow-ups before the next scan.
                ShadowLooper.idleMainLooper();
            }
        }
    }

    @Test
    public void theScheduledCheckIsRefusedAndTheTrialRegistrationToo() throws Exception {
        LolaSignInTest.signIn();
        ECScheduler scheduler = Robolectric.buildService(ECScheduler.class).create().get();
        NetworkCommunicationService service = Robolectric.buildService(NetworkCommunicationService.class).create().get();

        // Handed to ECScheduler directly. As a broadcast this action schedules nothing (see
        // LicenseReceiversTest), but the service still carries out the check.
        scheduler.onHandleWork(new Intent("tmms.check.license.alarm.came"));
        // A fresh set, since no job has been run yet.
        runQueuedJobs(service, new HashSet<>());

        // SmartPass not joined, so a free-trial seat is asked for and refused.
        assertEquals(LicenseAdapter4KDDI.KDDIServices.NONE, LicenseManager.getServices(app));
        assertTrue(seats.getRequests().contains("POST /v2/api_auth.access_token"));
        // Registration is not marked finished after the refusal.
        assertFalse(AppPreferences.getInstance(app).isFinishRegister());
        // No licence in force: the expired-licence notification, which opens the launcher.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification expired = Shadows.shadowOf(nm).getNotification(30000);
        assertNotNull("the state of the refused licence is shown", expired);
        // getSavedIntent gives the intent the notification's PendingIntent wraps, and it carries
        // trigger value 18.
        Intent opens = Shadows.shadowOf(expired.contentIntent).getSavedIntent();
        assertEquals(18, opens.getIntExtra(TrackedLauncher.triggerKey, 0));
    }

    @Test
    public void aFreeTrialRegistrationIsSentToTheSeatServiceAndRefused() throws Exception {
        NetworkCommunicationService service = Robolectric.buildService(NetworkCommunicationService.class).create().get();

        // Queues the registration job directly, without a prior licence check.
        NetworkJobManager.getInstance(app).registerFreeTrial();
        runQueuedJobs(service, new HashSet<>());

        assertTrue(seats.getRequests().contains("POST /v2/api_auth.access_token"));
        assertEquals(LicenseAdapter4KDDI.KDDIServices.NONE, LicenseManager.getServices(app));
        String serial = LicenseManager.getLicenseSerial(app);
        // The serial is null or empty, since the refusal stores none.
        assertTrue(serial == null || serial.isEmpty());
        assertTrue(JobStore.getInstance(app).getJobsByStatus("status_initial").isEmpty());
    }
}
