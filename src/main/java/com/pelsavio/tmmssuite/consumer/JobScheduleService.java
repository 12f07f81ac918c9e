/*
 * Keeps a watchdog chain running on JobScheduler. Each job, as it starts, schedules the next one
 * under the other of its two ids, 5 to 10 seconds later. It then refreshes notification icons and,
 * on API 33 and above with notification permission, shows the expired and ongoing notifications
 * when they are not already shown. cancelJobs stops the chain by cancelling both ids.
 */
package com.pelsavio.tmmssuite.consumer;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.util.ExpiredNotification;
import com.pelsavio.tmmssuite.util.ServiceNotification4Ongoing;

import app.notification2.NotificationIconUpdater;

import java.util.concurrent.TimeUnit;

import app.util2.PermissionHelper;
import app.util2.LogTag;

@SuppressLint("SpecifyJobSchedulerIdRange")
public class JobScheduleService extends JobService {
    private static final String TAG = LogTag.buildTag(JobScheduleService.class);

    @SuppressLint("WrongConstant")
    private static JobScheduler getJobScheduler(Context ctx) {
        return (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /**
     * alternativeId is the id of the job now running, and the other id is chosen so that
     * scheduling does not replace the job in progress. For example, 10000 gives 10005, 10005 gives
     * 10000 and any other value gives 10000. synchronized makes concurrent callers schedule one at
     * a time.
     */
    private synchronized static void scheduleJob(Context ctx, int alternativeId) {
        try {
            // Alternate between the two job ids
            int jobId = (alternativeId == 10000) ? 10005 : 10000;

            JobScheduler jobScheduler = getJobScheduler(ctx);

            final JobInfo.Builder jobInfo = new JobInfo.Builder(
                    jobId,
                    new ComponentName(ctx, JobScheduleService.class))
                    .setPersisted(true);

            jobInfo.setOverrideDeadline(TimeUnit.SECONDS.toMillis(10));
            jobInfo.setMinimumLatency(TimeUnit.SECONDS.toMillis(5));

            jobScheduler.schedule(jobInfo.build());

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public static void scheduleWatchdog(Context ctx) {
        Log.d(TAG, "Started for watchdog");
        // Passing 10000 makes the first job use id 10005.
        scheduleJob(ctx, 10000);
    }

    /**
     * Starts the watchdog chain; the application calls this once at its start.
     */
    public static void schedule(Context ctx) {
        scheduleWatchdog(ctx);
    }

    public static void cancelJobs(Context ctx) {
        // Both ids are cancelled because either one may be the pending link.
        getJobScheduler(ctx).cancel(10000);
        getJobScheduler(ctx).cancel(10005);
    }

    public static void cancel(Context ctx) {
        cancelJobs(ctx);
    }

    @Override
    public boolean onStartJob(final JobParameters jobParams) {
        // The next link is scheduled before any other work in this run.
        scheduleJob(this, jobParams.getJobId());

        NotificationIconUpdater updater = new NotificationIconUpdater();
        updater.updateNotificationIcons();

        if(PermissionHelper.hasNotificationPermission(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (!ExpiredNotification.isExpiredShown(this)) {
                    Log.d(TAG, "(" + Build.VERSION.SDK_INT + ") Try to set unprotected notification");
                    ExpiredNotification.showExpiredNotification(this, 0);
                }
                // The ongoing notification is shown only when the license is not active.
                if (!ServiceNotification4Ongoing.isOngoingShown(this)
                        && !LicenseManager.isLicenseActive(this)) {
                    Log.d(TAG, "(" + Build.VERSION.SDK_INT + ") Try to set protected notification");
                    ServiceNotification4Ongoing.showOngoingNotification(this, 0);
                }
            }
        }

        // Returning false marks the job finished, since all its work ran synchronously and the
        // next run is already scheduled.
        return false;
    }

    @Override
    public boolean onStopJob(final JobParameters jobParams) {
        Log.e(TAG, "Job stopped");
        // Returning false asks that this stopped run not be retried; the chain continues through
        // the job scheduled at start.
        return false;
    }
}
