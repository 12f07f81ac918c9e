/*
 * Runs a one-time scan job when it is queued, but only if the auto-scan preference is enabled.
 * scheduleAutoScan queues it as expedited unique work under the auto-scan tag, and doWork starts
 * the shared scan thread and waits on it, so the work finishes only once the scan ends.
 */
package com.pelsavio.tmmssuite.background.work;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import app.prefs2.AppPrefs;

import app.realtime.ScanThread;

import app.scan.ScanResultDb;

import app.util2.LogTag;

/**
 * Work job to perform a scan once triggered, commonly triggered after manual update.
 * Call {@link #scheduleAutoScan(Context context)} to schedule a one-time expedited work.
 */
public class AutoScanWork extends TmmsBaseWork {

    private static final String TAG = LogTag.buildTag(AutoScanWork.class);
    Context context;

    public AutoScanWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    public static void scheduleAutoScan(Context context) {
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(AutoScanWork.class);
        OneTimeWorkRequest workRequest = builder.addTag(TmmsWorkTags.AUTO_SCAN_AFTER_MANUAL_UPDATE.getTag())
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build();
        // KEEP ignores this request while work under the same name is still pending, so repeated
        // calls do not stack scans.
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(TmmsWorkTags.AUTO_SCAN_AFTER_MANUAL_UPDATE.getTag(), ExistingWorkPolicy.KEEP, workRequest);
    }

    @NonNull
    @Override
    public Result doWork() {
        int run_attempt_count = getRunAttemptCount();
        Log.d(TAG, "Auto scan work triggered, id: " + getId() + ", run attempt count: " + run_attempt_count);
        // Any rerun by WorkManager after an interrupted attempt ends at once as a success, which
        // also stops further retries.
        if (run_attempt_count > 0) {
            Log.d(TAG, "System is retrying aborted auto scan, stop it");
            return Result.success();
        }
        if (AppPrefs.getInstance(context).isAutoScan()) {
            Thread t = ScanThread.getOrCreate(context, 3);
            // A scan starts only if the thread exists and is not already running; previous results
            // are cleared first.
            if (t != null && !t.isAlive()) {
                ScanResultDb.getInstance(context).clearAll();
                ScanThread.setScanning(true);
                try {
                    Log.i(TAG, "Start Auto Scan after Updating...");
                    t.start();
                    // Wait it finish
                    t.join();
                    Log.i(TAG, "Scan thread finished.");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.i(TAG, "Auto Scan option is disabled.");
        }

        return Result.success();
    }
}
