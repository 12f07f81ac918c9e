/*
 * Runs a threat scan once when the work is queued, without checking any preference.
 * scheduleThreatScan queues it as expedited unique work under the threat-scan tag, and doWork
 * starts the shared scan thread and blocks until it finishes.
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

import app.realtime.ScanThread;

import app.scan.ScanResultDb;

import app.util2.LogTag;

/**
 * Work job to perform a threat scan once triggered.
 * Call {@link #scheduleThreatScan(Context context)} to schedule a one-time expedited work.
 */
public class ThreatScanWork extends TmmsBaseWork {

    private static final String TAG = LogTag.buildTag(ThreatScanWork.class);
    Context context;

    public ThreatScanWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    public static void scheduleThreatScan(Context context) {
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(ThreatScanWork.class);
        // If expedited quota is used up, the request runs as normal work instead of being
        // rejected.
        OneTimeWorkRequest workRequest = builder.addTag(TmmsWorkTags.THREAT_SCAN.getTag())
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build();
        // KEEP leaves an already pending threat scan in place and drops this new request.
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(TmmsWorkTags.THREAT_SCAN.getTag(), ExistingWorkPolicy.KEEP, workRequest);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "Threat scan work triggered, id: " + getId());
        Thread t = ScanThread.getOrCreate(context, 3);
        // A scan thread that is null or already alive is left alone, and the work still reports
        // success.
        if (t != null && !t.isAlive()) {
            ScanResultDb.getInstance(context).clearAll();
            ScanThread.setScanning(true);
            try {
                Log.i(TAG, "Start Threat Scan");
                t.start();
                // Wait it finish
                t.join();
                Log.i(TAG, "Scan thread finished.");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return Result.success();
    }
}
