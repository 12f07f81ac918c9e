/*
 * Base Worker for the app's background jobs, with static helpers that query WorkManager by tag.
 * getWorkInfos blocks on the WorkManager future and is used both for debug dumps and for
 * hasEnqueuedWork.
 */
package com.pelsavio.tmmssuite.background.work;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import app.util2.LogTag;

/**
 * Base one for all WorkManager works in TMMS
 */
public abstract class TmmsBaseWork extends Worker {
    static final String TAG = LogTag.buildTag(TmmsBaseWork.class);
    TmmsBaseWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Sets WorkManager up, from the Application's configuration, before work is queued.
     */
    public static void initialize(Context context) {
        // The returned instance is discarded; the call is made only for its side effect.
        WorkManager.getInstance(context);
    }

    /**
     * Dump works for all registered tags, for debug only
     */
    public static void dumpAllWorks(Context context) {
        for (String tag : TmmsWorkTags.getAllTags()) {
            Log.d(TAG, "Start dumping works for tag " + tag + " ==>");
            List<WorkInfo> workInfoList = getWorkInfos(context, tag);
            if (workInfoList != null && !workInfoList.isEmpty()) {
                for (WorkInfo workInfo : workInfoList) {
                    WorkInfo.State state = workInfo.getState();
                    UUID id = workInfo.getId();
                    Log.d(TAG, "Found a work: id " + id + ", status: " + state);

                }
            }
            Log.d(TAG, "<== End of dump works");
        }
    }

    protected static List<WorkInfo> getWorkInfos(Context context, String tag) {
        // Blocks the calling thread until WorkManager answers, so callers on the main thread wait
        // for the query.
        Future<List<WorkInfo>> workInfoFuture = WorkManager.getInstance(context.getApplicationContext()).getWorkInfosByTag(tag);
        List<WorkInfo> workInfos = null;
        try {
            workInfos = workInfoFuture.get();
        } catch (ExecutionException | InterruptedException e) {
            // On failure the trace is printed and null is returned, which every caller here checks
            // before use.
            e.printStackTrace();
        }

        return workInfos;
    }

    public static boolean hasEnqueuedWork(Context context, String tag) {
        List<WorkInfo> workInfos = getWorkInfos(context, tag);
        boolean hasEnqueued = false;
        if (workInfos != null) {
            for (WorkInfo workInfo : workInfos) {
                WorkInfo.State state = workInfo.getState();
                // Only the ENQUEUED state counts; a work that is running or blocked leaves this
                // false.
                if (state == WorkInfo.State.ENQUEUED) {
                    hasEnqueued = true;
                    break;
                }
            }
        }
        return hasEnqueued;
    }
}
