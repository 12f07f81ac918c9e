/*
 * Holds back a RealtimeScanner package scan while markRealtimeRunning returns true, retrying with
 * linear backoff for up to ten minutes. enqueue stores the package name and the enqueue time in
 * the input data. Every attempt reads the same data back, so elapsed time counts from the first
 * enqueue across all retries. When the time runs out, the work launches ConflictDialog and fails.
 */
package com.pelsavio.tmmssuite.background.work

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.util2.LogTag
import app.realtime.RealtimeScanner
import com.pelsavio.tmmssuite.antimalware.scan.ConflictDialog
import java.util.concurrent.TimeUnit

class RealtimeScanWork(private var mContext: Context, workerParams: WorkerParameters) :
    TmmsBaseWork(mContext, workerParams) {

    companion object {
        private val TAG = LogTag.buildTag(RealtimeScanWork::class.java)

        @JvmStatic
        fun enqueue(context: Context, packageName: String) {
            Log.d(TAG, "perform: ")

            // Linear 10 s backoff makes retries wait 10 s, 20 s, 30 s and so on, with no network
            // constraint.
            val uploadWorkRequestBuilder = OneTimeWorkRequestBuilder<RealtimeScanWork>()
                .addTag(TmmsWorkTags.REALTIME_SCAN.tag)
                .setBackoffCriteria(
                    BackoffPolicy.LINEAR,
                    10000L,
                    TimeUnit.MILLISECONDS
                )
            val dataBuilder = Data.Builder()
            listOf(
                "KEY_PACKAGE_NAME" to packageName,
                "KEY_START_TIME" to SystemClock.elapsedRealtime()
            ).forEach { (key, any) ->
                dataBuilder.put(key, any)
            }
            val data = dataBuilder.build()

            // KEEP drops a new request while one under the REALTIME_SCAN name is pending or
            // running, so that later call's package name is not scanned by it.
            WorkManager.getInstance(context).enqueueUniqueWork(
                TmmsWorkTags.REALTIME_SCAN.tag,
                ExistingWorkPolicy.KEEP,
                uploadWorkRequestBuilder
                    .setInputData(data)
                    .build()
            )
        }
    }


    override fun doWork(): Result {
        Log.d(TAG, "doWork: Realtime scan work triggered, id: $id, run attempt count: $runAttemptCount")

        return if (RealtimeScanner.markRealtimeRunning(applicationContext)) {
            // If KEY_START_TIME is missing, the default 0 makes the delta the whole time since
            // boot, so on a device up for more than ten minutes the work gives up on its first
            // blocked attempt.
            val deltaTime =
                SystemClock.elapsedRealtime() - inputData.getLong("KEY_START_TIME", 0)
            // Give up after 10 minutes of retrying
            if (deltaTime > 600000L) {
                Log.d(TAG, "doWork: Realtime scan work reached max backoff, id: $id, run attempt count: $runAttemptCount")
                ConflictDialog.launch(applicationContext, 3)
                Result.failure()
            } else {
                Log.d(TAG, "doWork: AU is running, reschedule the realtime scan")
                Result.retry()
            }
        } else {
            // Reached only when markRealtimeRunning returned false; the work reports success as
            // soon as startPackageScan returns.
            RealtimeScanner(applicationContext).startPackageScan(
                inputData.getString(
                    "KEY_PACKAGE_NAME"
                )
            )
            Result.success()

        }
    }
}
