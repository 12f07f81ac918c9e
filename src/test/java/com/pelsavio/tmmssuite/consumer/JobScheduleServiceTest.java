/*
 * Checks the watchdog job chain: the application's start has already put job 10005 in the
 * scheduler, a run of that job through onStartJob puts job 10000 in its place, and cancelJobs
 * clears both ids. The job parameters are built by reflection because the platform's JobParameters
 * constructor is hidden.
 */
package com.pelsavio.tmmssuite.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The application's start schedules the watchdog job; each run schedules the next one under the other id.
 */
@RunWith(RobolectricTestRunner.class)
public class JobScheduleServiceTest {

    /**
     * callConstructor matches these parameter types in this exact order, so the list must fit the
     * JobParameters constructor of the SDK level the test runs on; only the job id carries
     * meaning, and the rest are null, empty or false.
     */
    private static JobParameters paramsFor(int jobId) {
        return ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(android.os.IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, jobId), ClassParameter.from(android.os.PersistableBundle.class, new android.os.PersistableBundle()),
                ClassParameter.from(android.os.Bundle.class, new android.os.Bundle()), ClassParameter.from(android.content.ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(android.net.Uri[].class, null),
                ClassParameter.from(String[].class, null), ClassParameter.from(android.net.Network.class, null));
    }

    @Test
    public void theWatchdogRunsAndSchedulesItsNextRun() {
        Application app = RuntimeEnvironment.getApplication();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Nothing in the test schedules this job, so it must already be pending from the
        // application's start under Robolectric.
        JobInfo first = jobs.getPendingJob(10005);
        assertNotNull(first);
        assertEquals(JobScheduleService.class.getName(), first.getService().getClassName());

        JobScheduleService service = Robolectric.buildService(JobScheduleService.class).create().get();
        // Returning false tells the scheduler that the run finished synchronously; by then the
        // next run is already pending under the other id.
        assertFalse(service.onStartJob(paramsFor(10005)));
        assertNotNull(jobs.getPendingJob(10000));

        // cancelJobs covers both ids, so neither the first job nor its successor remains pending.
        JobScheduleService.cancelJobs(app);
        assertNull(jobs.getPendingJob(10000));
        assertNull(jobs.getPendingJob(10005));
    }
}
