/*
 * Schedules broadcast intents to fire at a chosen time by running a one-time WorkManager job. Only
 * intent actions listed in ACTION_TO_TAG are accepted, and each maps to one tag that names both
 * the unique work and its bookkeeping entry. The schedule, cancel and doWork methods keep three
 * records in step under a lock on scheduledAlarms: the queued work, the in-memory AlarmInfo map,
 * and the copy kept in AlarmWorkStore. loadSavedWorks restores the map from that store,
 * rescheduleAll re-queues from it, and reportDelayedAlarms and dumpAllWorks only read it.
 */
package com.pelsavio.tmmssuite.background.work;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.pelsavio.tmmssuite.service.ECScheduler;
import com.pelsavio.tmmssuite.tracker.FireBaseTracker;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import app.util2.LogTag;

/**
 * This class performs as a wrapper to broadcast an alarm if needed. For example, you want to broadcast
 * an action I AM ALARM at 12:00pm. You can schedule a work that trigger after a delay from now to 12:00pm
 * when the work kicks off, it will just sendBroadcast an intent specified to ACTION_I_AM_ALARM
 */
public class AlarmBroadcastWork extends TmmsBaseWork {
    static final String TAG = LogTag.buildTag(AlarmBroadcastWork.class);

    private static final String KEY_INTENT_ACTION = "KEY_INTENT_ACTION";
    private static final String KEY_INTENT_CLASS = "KEY_INTENT_CLASS";
    private static final String EXTRA_IS_FROM_WORK = "extra.is.from.work";

    /**
     * Every public entry point first looks the action up here and throws IllegalArgumentException
     * for an unmapped action, so adding an alarm means adding its action and tag to this map.
     */
    public static final Map<String, String> ACTION_TO_TAG = Collections.unmodifiableMap(
            new HashMap<String, String>() {{
                put("com.pelsavio.tmms.mr.show_notification", TmmsWorkTags.MONTHLY_REPORT_NOTIFICATION.getTag());
                put("tmms.check.license.alarm.came", TmmsWorkTags.SCHEDULED_EC_CHECK.getTag());
                put("tmms.retry.check.license.alarm.came", TmmsWorkTags.SCHEDULED_EC_RETRY_CHECK.getTag());
                put("tmms.check.free.trial.daily.alarm.came", TmmsWorkTags.FREE_TRIAL_DAILY_CHECK.getTag());
                put("tmms.check.free.trial.deactivate.alarm.came", TmmsWorkTags.FREE_TRIAL_DEACTIVATE_CHECK.getTag());
                put("com.pelsavio.tmmssuite.UPDATE_CHECK", TmmsWorkTags.CHECK_UPDATE.getTag());
            }});

    /**
     * Holds at most one pending alarm per tag, with its trigger time and target class; it also
     * serves as the lock for every read and write of the alarm records.
     */
    static final Map<String, AlarmInfo> scheduledAlarms = new HashMap<>();

    public AlarmBroadcastWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Dump all works for debug only
     */
    public static void dumpAllWorks(Context context) {
        Log.d(TAG, "Start dumping alarm broadcast works ==>");
        for (String tag : ACTION_TO_TAG.values()) {
            List<WorkInfo> workInfoList = getWorkInfos(context, tag);
            if (workInfoList != null && !workInfoList.isEmpty()) {
                Log.d(TAG, "Dump works of tag " + tag + ":");
                for (WorkInfo workInfo : workInfoList) {
                    WorkInfo.State state = workInfo.getState();
                    UUID id = workInfo.getId();
                    AlarmInfo info = scheduledAlarms.get(tag);
                    if (info != null) {
                        String triggerDateTime = ECScheduler.formatTime(info.triggerTime);
                        Log.d(TAG, "Found a work: id " + id + ", status: " + state + ", trigger when: " + triggerDateTime);
                    } else {
                        Log.d(TAG, "Found a work: id " + id + ", status: " + state + ", already triggered or cancelled");
                    }
                }
            }
        }
        Log.d(TAG, "<== End of dump works");
    }

    /**
     * Cancel work by intent action
     */
    public static void cancel(@NonNull Context context, String action) {
        // Holding the lock keeps the queued work, the map and the saved store from being changed
        // halfway by a concurrent schedule or doWork.
        synchronized (scheduledAlarms) {
            String tag = ACTION_TO_TAG.get(action);
            if (tag == null) {
                throw new IllegalArgumentException("Invalid action: " + action);
            }

            // This cancels every work carrying the tag, whatever its state, not only the unique
            // work that schedule queued.
            WorkManager.getInstance(context).cancelAllWorkByTag(tag);
            scheduledAlarms.remove(tag);

            AlarmWorkStore.fromContext(context).removeAlarmInfo(tag);
        }
    }

    /**
     * Construct one worker request builder to schedule alarm for given intent under the given tag.
     */
    public static OneTimeWorkRequest.Builder buildWorkRequest(String tag, long triggerAtMillis, @NonNull Intent intent) {
        ComponentName component = intent.getComponent();
        // With no component, an empty class name is stored, and doWork then limits the broadcast
        // to this app's package.
        String component_class = component != null ? component.getClassName() : "";
        Data inputData = new Data.Builder()
                .putString(KEY_INTENT_ACTION, intent.getAction())
                .putString(KEY_INTENT_CLASS, component_class)
                .build();

        // The delay is measured from now and a trigger time already past is clamped to zero, e.g.
        // a trigger 5000 ms ago gives an offset of -5000 and a delay of 0, so the work runs as
        // soon as it can.
        long offsetMillis = triggerAtMillis - System.currentTimeMillis();
        long delayMillis = Math.max(offsetMillis, 0);

        return new OneTimeWorkRequest.Builder(AlarmBroadcastWork.class)
                .addTag(tag)
                .setInputData(inputData)
                .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Get work id of given tag. Usually this is used to query the scheduled alarm work for debug.
     */
    public static String getWorkId(Context context, String tag) {
        // This is returned when the query finds no work or fails and gives null.
        String workId = "n/a";

        List<WorkInfo> workInfoList = getWorkInfos(context, tag);
        if (workInfoList != null && !workInfoList.isEmpty()) {
            Iterator<WorkInfo> iterator = workInfoList.iterator();
            while (iterator.hasNext()) {
                WorkInfo workInfo = iterator.next();
                workId = workInfo.getId().toString();
                break;  //Only need one
            }
        }
        return workId;
    }

    static boolean hasNoWorkForTag(@NonNull Context context, String tag) throws ExecutionException, InterruptedException {
        // Blocks until WorkManager answers, and counts works in any state that WorkManager still
        // retains, so finished works also make this false; query failures are thrown to the
        // caller.
        Future<List<WorkInfo>> workInfoFuture = WorkManager.getInstance(context).getWorkInfosByTag(tag);
        List<WorkInfo> workInfos = workInfoFuture.get();
        return workInfos.isEmpty();
    }

    /**
     * Copies each saved AlarmInfo for the known tags back into the in-memory map; tags with
     * nothing saved keep whatever entry the map already has.
     */
    public static void loadSavedWorks(Context context) {
        Log.d(TAG, "Loading saved alarm work info...");
        synchronized (scheduledAlarms) {
            for (String tag : ACTION_TO_TAG.values()) {
                AlarmInfo info = AlarmWorkStore.fromContext(context).loadAlarmInfo(tag);
                if (info != null) {
                    scheduledAlarms.put(tag, info);
                    Log.d(TAG, "Loaded info: tag: " + tag + " / data: " + ECScheduler.formatTime(info.triggerTime));
                }
            }
        }
    }

    /**
     * Reports every alarm whose trigger time lies at least 30 minutes in the past; entries are not
     * removed here, so each call reports again any alarm still overdue.
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    public static void reportDelayedAlarms(Context context) {
        Log.d(TAG, "Reporting alarm work delay...");
        // Report delayed alarms
        synchronized (scheduledAlarms) {
            Iterator<String> it = scheduledAlarms.keySet().iterator();
            while (it.hasNext()) {
                String tag = it.next();
                AlarmInfo info = scheduledAlarms.get(tag);
                // The threshold is 1000 * 60 * 30 = 1,800,000 ms; an alarm due at 12:00 is
                // reported from 12:30 onward.
                if (System.currentTimeMillis() - info.triggerTime >= 1000 * 60 * 30) {
                    Log.d(TAG, "Alarm work for " + tag + " has delay, reporting...");
                    FireBaseTracker.getInstance(context).logAlarmWorkExecution(context, info.action, info.triggerTime, false);
                }
            }
        }
    }

    /**
     * Re-queues each recorded alarm that still has work under its tag, recomputing the delay from
     * the stored trigger time against the current clock, e.g. after the clock moves back one hour
     * the new delay is one hour longer.
     */
    public static void rescheduleAll(@NonNull Context context) {
        HashMap<String, AlarmInfo> newmap;
        synchronized (scheduledAlarms) {
            // Iterating a snapshot keeps the blocking WorkManager queries out of the lock and
            // keeps the writes made by schedule off the map being looped over.
            newmap = new HashMap<>(scheduledAlarms);
        }
        for (String tag : newmap.keySet()) {
            AlarmInfo info = newmap.get(tag);
            try {
                // Tags with no work at all are skipped, and a failed query only prints its trace
                // and moves on to the next tag.
                if (!hasNoWorkForTag(context, tag) && info != null) {
                    // Re-schedule
                    String action = info.action;
                    String class_name = info.className;
                    Intent one = new Intent(action);
                    if (!TextUtils.isEmpty(class_name)) {
                        one.setClassName(context.getPackageName(), class_name);
                    }
                    long triggerAt = info.triggerTime;
                    Log.d(TAG, "onSystemTimeChange: Found a work for action: " + action
                            + ", tag: " + tag
                            + ", trigger at: " + ECScheduler.formatTime(triggerAt)
                    );
                    // schedule replaces the existing unique work, so calling it here swaps the old
                    // request for one with the new delay instead of adding a second.
                    schedule(context, triggerAt, one);
                    Log.d(TAG, "onSystemTimeChange: Re-set alarm for action " + action);
                }

            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Records what is needed to rebuild the intent later: the action, the component class name,
     * and the trigger time in epoch milliseconds.
     */
    public static class AlarmInfo {
        public String action;
        public String className;
        public long triggerTime;

        public AlarmInfo(Intent intent, long triggerTime) {
            this.action = intent.getAction();
            // className stays null when the intent has no component; callers test it with
            // TextUtils.isEmpty, which covers both null and empty.
            if (intent.getComponent() != null)
                this.className = intent.getComponent().getClassName();
            this.triggerTime = triggerTime;
        }
    }

    /**
     * Schedule one alarm
     */
    public static void schedule(@NonNull Context context, long triggerAtMillis, @NonNull Intent intent) {
        synchronized (scheduledAlarms) {
            String tag = ACTION_TO_TAG.get(intent.getAction());
            if (tag == null) {
                throw new IllegalArgumentException("Invalid action: " + intent.getAction());
            }

            Log.d(TAG, "Set alarm work for action: " + intent.getAction() + " / tag: " + tag + " / date: " + ECScheduler.formatTime(triggerAtMillis));
            // The tag doubles as the unique work name, and REPLACE cancels any pending work under
            // that name, so only the latest schedule for an action remains queued.
            WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(tag, ExistingWorkPolicy.REPLACE, buildWorkRequest(tag, triggerAtMillis, intent).build());

            AlarmInfo info = new AlarmInfo(intent, triggerAtMillis);
            scheduledAlarms.put(tag, info);

            // Saving the record lets loadSavedWorks restore it into the map after the process
            // restarts.
            AlarmWorkStore.fromContext(context).saveAlarmInfo(tag, info);

            // getWorkId blocks on a WorkManager query while the lock is still held.
            Log.d(TAG, "Work set, id is " + getWorkId(context, tag));
        }
    }

    public static boolean isAlarmIntent(Intent intent) {
        String action = intent.getAction();
        boolean fromWork = intent.getBooleanExtra(EXTRA_IS_FROM_WORK, false);
        if (TextUtils.isEmpty(action)) {
            return false;
        }
        // True only for a non-empty mapped action on Android 12 (API level S) or later; the intent
        // that doWork sends carries EXTRA_IS_FROM_WORK, so it always gives false here.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && AlarmBroadcastWork.ACTION_TO_TAG.containsKey(action)
                && !fromWork;
    }

    @RequiresApi(api = Build.VERSION_CODES.S)
    @NonNull
    @Override
    public Result doWork() {
        String action = getInputData().getString(KEY_INTENT_ACTION);
        if (TextUtils.isEmpty(action)) {
            Log.d(TAG, "Action string is empty");
            // Failure is returned without any broadcast, and the alarm record for the action is
            // left in place.
            return Result.failure();
        }

        // A work cancelled or replaced before it reached this point returns failure, leaving the
        // records alone and sending nothing.
        if (isStopped()) {
            Log.d(TAG, "Work [Action: " + action + "][Id: " + getId() + "] cancelled, ignore");
            return Result.failure();
        }

        synchronized (scheduledAlarms) {
            String tag = ACTION_TO_TAG.get(action);
            if (tag != null) {
                AlarmInfo info = scheduledAlarms.get(tag);
                if (info != null) {
                    FireBaseTracker.getInstance(getApplicationContext()).logAlarmWorkExecution(getApplicationContext(), action, info.triggerTime, true);
                    // The record is removed before the broadcast, so later dumps show this alarm
                    // as already triggered and reportDelayedAlarms no longer sees it.
                    scheduledAlarms.remove(tag);

                    AlarmWorkStore.fromContext(getApplicationContext()).removeAlarmInfo(tag);
                }
            }
        }

        Intent intent = new Intent(action);
        // Marks the intent as sent by this work so that isAlarmIntent returns false for it.
        intent.putExtra(EXTRA_IS_FROM_WORK, true);

        String component_class = getInputData().getString(KEY_INTENT_CLASS);

        // A stored class makes the broadcast explicit to that component; otherwise the broadcast
        // is limited to this app's package.
        if (!TextUtils.isEmpty(component_class)) {
            intent.setClassName(getApplicationContext(), component_class);
        } else {
            Log.d(TAG, "No component specified for this alarm, set own package");
            intent.setPackage(getApplicationContext().getPackageName());
        }

        Log.d(TAG, "Work triggered [Action: " + action + "][Id: " + getId() + "]");
        getApplicationContext().sendBroadcast(intent);

        return Result.success();
    }

    @Override
    public void onStopped() {
        Log.d(TAG, "onStopped() called for work id " + getId());
    }
}
