/*
 * Base for background network jobs run as Runnables. run logs the job and calls the subclass's
 * execute, which reports through sendSuccess, sendError or the two error handlers. Results go out
 * as broadcasts to components resolved once in the constructor, and they are dropped when the
 * store reports the job as cancelled or unknown. Recoverable errors mark the job status_waitretry
 * and set a wake-up alarm, while unrecoverable ones report the error and remove the job. The error
 * handlers use the service without a null check, so setService has to come first.
 */
package com.pelsavio.tmmssuite.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.util2.PendingIntentFlags;

import java.util.List;

public abstract class NetworkJob implements Runnable {
    public static final String TAG = ServiceConstants.getLogTag(NetworkJob.class);

    protected String successAction = null;
    protected List<ComponentName> successComponents = null;
    protected String errorAction = null;
    protected List<ComponentName> errorComponents = null;
    protected NetworkCommunicationService service = null;
    protected boolean retryable = true;
    protected String jobId = null;

    public NetworkJob(String successAction, String errorAction, boolean retryable, String jobId) {
        this.successAction = successAction;
        this.successComponents = IntentComponentResolver.getComponentsForAction(successAction);
        this.errorAction = errorAction;
        this.errorComponents = IntentComponentResolver.getComponentsForAction(errorAction);
        this.retryable = retryable;
        this.jobId = jobId;
    }

    /**
     * Builds an explicit broadcast to this app's receiver, with the package name as category.
     * Request code 0 and FLAG_UPDATE_CURRENT yield the same PendingIntent on every call, so
     * AlarmManager replaces any pending retry alarm instead of adding one. The delay is in
     * milliseconds from the wall clock, and RTC_WAKEUP wakes the device.
     */
    public static void scheduleRetry(long delay, AlarmManager alarmManager, Context context) {
        Log.d(TAG, "Sending scheduleJob after " + delay);
        Intent aIntent = new Intent("com.pelsavio.job.retry");
        aIntent.setClass(context, C2DMBroadcastReceiverInternal.class); // for deliver to self
        aIntent.addCategory(context.getPackageName()); // for filtering in other packages
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, aIntent, PendingIntentFlags.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent);
    }

    @Override
    public void run() {
        Log.d(TAG, "Running job " + jobId);
        execute();
    }

    protected abstract void execute();

    /**
     * A non-retryable job takes the unrecoverable path instead. A cancelled job stops silently and
     * stays in the store. Otherwise the job waits for an alarm after
     * NetworkJobManager.nextRetryDelay.
     */
    protected void handleRecoverableError(int errorCode) {
        Log.w(TAG, "handling recoverable error for job " + jobId);
        if (!retryable) {
            Log.w(TAG, "Not allowing retry for this job " + jobId);
            handleUnrecoverableError(errorCode);
            return;
        }
        if (this.service.jobStore.isJobCancelled(jobId)) {
            Log.w(TAG, "Cancel job " + jobId + " when handling recoverable error");
            return;
        }
        this.service.jobStore.updateJobStatus(jobId, "status_waitretry");
        long retryDelay = NetworkJobManager.nextRetryDelay();
        scheduleRetry(retryDelay, this.service.alarmManager, this.service.getApplicationContext());
    }

    /**
     * The error is broadcast before removal because sendError checks the store, and a job already
     * removed would count as cancelled and be silenced.
     */
    protected void handleUnrecoverableError(int errorCode) {
        Log.w(TAG, "handling unrecoverable error for job " + jobId);
        sendError(errorCode);
        this.service.jobStore.removeJob(jobId);
    }

    /**
     * Nothing is sent when there is no success action or no service.
     */
    public void sendSuccess(JobResult<?> result) {
        Log.d(TAG, "send success to UI");
        if (successAction != null && this.service != null) {
            if (this.service.jobStore.isJobCancelled(jobId)) {
                Log.w(TAG, "Cancel job " + jobId + " when success");
                return;
            }
            NetworkCommunicationService.sendResultBroadcast(result, successAction, successComponents, this.service.getApplicationContext());
        }
    }

    /**
     * Same cancel check as sendSuccess, so a cancelled or unknown job gets no error broadcast.
     */
    public void sendError(int error) {
        if (errorAction != null && this.service != null) {
            if (this.service.jobStore.isJobCancelled(jobId)) {
                Log.w(TAG, "Cancel job " + jobId + " when error");
                return;
            }
            NetworkCommunicationService.sendErrorBroadcast(error, errorAction, errorComponents, this.service.getApplicationContext());
        }
    }

    public void setService(NetworkCommunicationService service) {
        this.service = service;
    }
}
