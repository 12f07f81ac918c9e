/*
 * Turns license and registration result broadcasts into scheduling work for ECScheduler. Success
 * and error results carry a job ID, which onReceive compares with ECScheduler.currentJobId to tell
 * the scheduled check from other requests. A scheduled failure arms a three-hour retry alarm whose
 * broadcast comes back here to retryLicenseCheck, which counts attempts in LicensePreferences.
 * Clock and time zone changes re-enqueue alarms when the clock went backward before Android S.
 */
package com.pelsavio.tmmssuite.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import app.util2.PendingIntentFlags;
import com.pelsavio.tmmssuite.background.work.AlarmBroadcastWork;
import com.pelsavio.tmmssuite.license.LicenseAdapter4KDDI.KDDIServices;
import com.pelsavio.tmmssuite.license.LicenseManager;
import constraints.GlobalConstraints;

public class ECErrorProcessor extends BroadcastReceiver {
    final static String TAG = ServiceConstants.getLogTag(ECErrorProcessor.class);

    /**
     * The registration retry action; onReceive handles it the same way as the check-license retry
     * alarm set by scheduleRetryAlarm.
     */
    private final String retryAction = "tmms.retry.registration.alarm.came";

    /**
     * Counting starts at 1 after a reset: a stored count of 1, 2 or 3 retries now and bumps it, so
     * three retries follow; at 4 it stores 1 and enqueues the regular check alarm instead.
     */
    private void retryLicenseCheck(Context context) {
        LicensePreferences preference = LicensePreferences.getInstance(context);
        int retryCount = preference.getAuspassScheduleEcRetryCount();
        if (retryCount < 4) {
            Log.d(TAG, "Retry license check now since retry count is still " + retryCount);
            preference.setAuspassScheduleEcRetrying(true);
            preference.setAuspassScheduleEcRetryCount(retryCount + 1);
            scheduleAlarm(context, "tmms.do.retry.check.license");
        } else {
            Log.d(TAG, "Give up retry and set regular license check alarm");
            preference.setAuspassScheduleEcRetrying(false);
            preference.setAuspassScheduleEcRetryCount(1);//reset
            scheduleAlarm(context, "tmms.set.check.license.alarm");
        }
    }

    /**
     * Addressed explicitly to this receiver; the jobID extra lets onReceive tell the scheduled
     * check from any other license request.
     */
    public static void sendSuccessBroadcast(String jobID) {
        Context context = GlobalConstraints.getContext();
        Intent intent = new Intent("com.pelsavio.tmmssuite.GetLicenseRequest.succ.with.jobid");
        intent.setClass(context, ECErrorProcessor.class);
        intent.putExtra("jobID", jobID);
        context.sendBroadcast(intent);
        Log.d(TAG, "Send get license successed broadcast back with jobID: " + jobID);
    }

    public static void sendErrorBroadcast(String jobID) {
        Context context = GlobalConstraints.getContext();
        Intent intent = new Intent("com.pelsavio.tmmssuite.GetLicenseRequest.erro.with.jobid");
        intent.setClass(context, ECErrorProcessor.class);
        intent.putExtra("jobID", jobID);
        context.sendBroadcast(intent);
        Log.d(TAG, "Send get license error broadcast back with jobID: " + jobID);
    }

    /**
     * Records the retry time both as next retry time and as next schedule EC time; the latter
     * being nonzero makes onReceive ignore later results whose jobID does not match.
     */
    private void scheduleRetryAlarm(Context context) {
        Intent intent = new Intent();
        intent.setAction("tmms.retry.check.license.alarm.came");
        intent.setClass(context.getApplicationContext(), ECErrorProcessor.class);
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntentFlags.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));

        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // 10800000 ms is 3 × 60 × 60 × 1000, so three hours from now.
        long retryThreeHours = System.currentTimeMillis() + 10800000L;
        // From Android S the intent goes to AlarmBroadcastWork; earlier versions set an RTC_WAKEUP
        // alarm that delivers the broadcast back here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmBroadcastWork.schedule(context.getApplicationContext(), retryThreeHours, intent);
        } else {
            alarm.set(AlarmManager.RTC_WAKEUP, retryThreeHours, pending);
        }
        Log.d(TAG, " the retry alarm is set to: " + ECScheduler.getFormattedTime(retryThreeHours));

        LicensePreferences preference = LicensePreferences.getInstance(context);
        preference.setAuspassScheduleEcNextRetryTime(retryThreeHours);
        preference.setAuspassNextScheduleEcTime(retryThreeHours);
        Log.d(TAG, "Schedule EC retry count: " + Integer.toString(preference.getAuspassScheduleEcRetryCount()));
    }

    /**
     * Hands the action to ECScheduler through enqueueWork, so the alarm setup runs there and not
     * in this receiver.
     */
    void scheduleAlarm(Context context, String action) {
        Intent intent = new Intent(context, ECScheduler.class);
        intent.setAction(action);
        ECScheduler.enqueueWork(context.getApplicationContext(), intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        Log.d(TAG, " onReceive() action is: " + intentAction);
        LicensePreferences preference = LicensePreferences.getInstance(context);

        // Registration success drops the free trial alarms, records the success time, then falls
        // through to the shared reset at the end.
        if (intentAction.equals("com.pelsavio.tmmssuite.RegistrationRobin.succ")) {
            ECScheduler.cancelFreeTrialAlarms(context);
            preference.setAuspassLatestEcSuccessTimeFromMainUi(System.currentTimeMillis());
        } else if (intentAction.equals("com.pelsavio.tmmssuite.FreeTrialRegistrationRequest.succ")) {
            // Each free trial result, success or error, only re-enqueues the free trial alarms and
            // returns before the shared reset.
            scheduleAlarm(context, "tmms.set.freetrial.alarms");
            return;
        } else if (intentAction.equals("com.pelsavio.tmmssuite.GetLicenseFreeTrialRequest.succ")) {
            scheduleAlarm(context, "tmms.set.freetrial.alarms");
            return;
        } else if (intentAction.equals("com.pelsavio.tmmssuite.GetLicenseFreeTrialRequest.erro")) {
            scheduleAlarm(context, "tmms.set.freetrial.alarms");
            return;
        } else if (intentAction.equals("com.pelsavio.tmmssuite.registerWithExistAccount.success")) {
            // falls through to resetting the regular license check alarm
        } else if (intentAction.equals("com.pelsavio.tmmssuite.GetLicenseRequest.succ.with.jobid")) {
            String jobID = intent.getStringExtra("jobID");
            // A matching jobID is the scheduled check's own success: the count goes back to 1 and
            // the regular alarm is set again.
            if (ECScheduler.currentJobId.equals(jobID)) {
                preference.setAuspassScheduleEcRetryCount(1);
                scheduleAlarm(context, "tmms.set.check.license.alarm");
                Log.d(TAG, " this is a schedule EC success we reset the alarm: " +
                        ECScheduler.currentJobId + "(saved_id)/(jobid)" + jobID);
                return;
            } else if (preference.getAuspassNextScheduleEcTime() != 0){
                if (LicenseManager.getServices(context) == KDDIServices.SMART_PASS) {
                    preference.setAuspassLatestEcSuccessTimeFromMainUi(System.currentTimeMillis());
                }
                Log.d(TAG, " this is NOT a schedule EC success we do nothing: " +
                        ECScheduler.currentJobId + "(saved_id)/(jobid)" + jobID);
                return;
            }
        } else if (intentAction.equals("com.pelsavio.tmmssuite.GetLicenseRequest.erro.with.jobid")) {
            String jobID = intent.getStringExtra("jobID");
            // Only the scheduled check's own failure, or any failure while no next schedule time
            // is stored, arms the retry; other failures are dropped.
            if (ECScheduler.currentJobId.equals(jobID)) {
                scheduleRetryAlarm(context);
                Log.d(TAG, " this is a schedule EC error we set a retry alarm: " +
                        ECScheduler.currentJobId + "(saved_id)/(jobid)" + jobID);
                return;
            } else if (preference.getAuspassNextScheduleEcTime() == 0){
                scheduleRetryAlarm(context);
                return;
            } else {
                Log.d(TAG, " this is NOT a schedule EC error we do nothing: " +
                        ECScheduler.currentJobId + "(saved_id)/(jobid)" + jobID);
                return;
            }
        } else if (intentAction.equals(retryAction)
                || intentAction.equals("tmms.retry.check.license.alarm.came")) {
            retryLicenseCheck(context);
            return;
        } else if (intentAction.equals(Intent.ACTION_TIME_CHANGED)
                || intentAction.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
            long currentTime = System.currentTimeMillis();
            if (LicenseManager.getServices(context).equals(KDDIServices.FREE_TRIAL)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    // Now earlier than ECScheduler.getNextRetryDelay is read as the clock set
                    // backward, so the free trial alarms are enqueued again; from Android S
                    // nothing is enqueued here.
                    if (currentTime < ECScheduler.getNextRetryDelay(context)) {
                        Log.d(TAG, " user set time BACKWARD, we reset free trial alarms");
                        scheduleAlarm(context, "tmms.set.freetrial.alarms");
                    } else {
                        Log.d(TAG, " user set time FORWARD android OS will trigger the free trial alarm");
                    }
                } else {
                    Log.d(TAG, "System time changed, AlarmBroadcastwork will re-set free trial alarms");
                }
            } else {
                // Outside the free trial, now earlier than getDeactivateTime is read as the clock
                // set backward: the count restarts at 1, and before Android S the regular alarm is
                // enqueued again.
                long lastScheduleECTime = ECScheduler.getDeactivateTime();
                if (currentTime < lastScheduleECTime) {
                    preference.setAuspassScheduleEcRetryCount(1);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        Log.d(TAG, " user set time BACKWARD we reset alarm");
                        scheduleAlarm(context, "tmms.set.check.license.alarm");
                    } else {
                        Log.d(TAG, "System time changed, AlarmBroadcastWork will re-set license check alarms");
                    }
                } else {
                    Log.d(TAG, " user set time FORWARD android OS will trigger the alarm");
                }
                Log.d(TAG, "lastScheduleECTime: " + ECScheduler.getFormattedTime(lastScheduleECTime));
            }
            // Both stored EC timestamps are cleared after any time or zone change, whichever
            // service is set.
            preference.resetAuspassLatestEcTime();
            preference.resetAuspassLatestEcSuccessTime();
            return;
        } else {
            return;
        }

        // Shared tail for registration success, existing-account registration and an unmatched
        // success with no stored schedule time.
        preference.setAuspassScheduleEcRetryCount(1);
        scheduleAlarm(context, "tmms.set.check.license.alarm");
    }
}
