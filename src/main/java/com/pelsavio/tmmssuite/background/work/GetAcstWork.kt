/*
 * Runs a WorkManager job that calls GetAcstForFirebase and turns its outcome into a success, a
 * retry or a failure. The companion's enqueue schedules it as one unique request that needs a
 * network. doWork then blocks on the request's latch, then on any token-refresh latch that
 * RobinApiBaseWork started, and only then reads resultCode. That order matters because onApiResult
 * and the refresh failure callback both write resultCode.
 */
package com.pelsavio.tmmssuite.background.work

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.util2.LogTag
import com.pelsavio.tmmssuite.license.LolaManager
import com.pelsavio.tmmssuite.license.robin.GetAcstForFirebase
import com.pelsavio.tmmssuite.util.RobinUtils
import java.util.concurrent.TimeUnit

/*
 * The work that fetches ACST from server.
 *
 * It is executing by WorkManager.
 *
 * There is only one TAG for GetAcstWork. Use method [enqueue] to enqueue the work
 * without specify the tag.
 */
class GetAcstWork(context: Context, workerParams: WorkerParameters) :
    RobinApiBaseWork(context, workerParams) {


    companion object {
        private val TAG: String = LogTag.buildTag(GetAcstWork::class.java)
        fun getTag(): String {
            return TAG
        }

        fun enqueue(context: Context) {
            Log.d(getTag(), "Enqueue GetAcstWork")
            // With linear backoff of 10 s, WorkManager waits 10 s, then 20 s, then 30 s between
            // retries, and no attempt starts until a network is connected.
            val uploadWorkRequestBuilder = OneTimeWorkRequest.Builder(GetAcstWork::class.java)
                .addTag(TmmsWorkTags.GET_ACST.tag)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(
                    BackoffPolicy.LINEAR,
                    10000L,
                    TimeUnit.MILLISECONDS
                )

            // REPLACE under the GET_ACST name cancels any pending or running copy, so only the
            // latest enqueue goes on.
            WorkManager.getInstance(context).enqueueUniqueWork(
                TmmsWorkTags.GET_ACST.tag,
                ExistingWorkPolicy.REPLACE,
                uploadWorkRequestBuilder
                    .build()
            )
        }
    }


    override fun doWork(): Result {
        Log.d(TAG, "doWork: GetAcstWork triggered, id: $id, run attempt count: $runAttemptCount")
        // Handed to makeRequest so it can tell the first attempt apart from a retry.
        val isFirstTime = runAttemptCount == 0
        
        // Call GetAcstForFirebase API to fetch ACST
        GetAcstForFirebase.make(RobinUtils.getSelectedItemName(applicationContext), this).also {
            val tokenLatch = it.makeRequest(
                LolaManager.authToken, applicationContext,
                isFirstTime
            )
            // Blocks this worker thread until the request's latch is released; a null latch means
            // no wait here.
            tokenLatch?.await()
        }
        
        Log.d(TAG, "get acst API finished with result $resultCode")
        // On code -2, onApiResult started a token refresh, and waiting here keeps resultCode from
        // being read before that refresh ends. Either way the code stays negative (-2 on success,
        // -3 on failure), so the work retries or fails.
        awaitTokenRefresh()
        
        // Code -6 retries on attempts 0, 1 and 2 and fails on attempt 3. Any other negative code
        // retries once and then fails, including -1000 when no result arrived. Zero or above
        // succeeds.
        return when {
            // ACST error, retry with limit
            resultCode == -6 
                && runAttemptCount < 3 -> {
                Log.d(TAG, "Failed, going to retry for ACST error")
                Result.retry()
            }
            
            // Retry for other failures
            resultCode < 0 && runAttemptCount < 1 -> {
                Log.d(TAG, "Failed, going to retry for generic errors")
                Result.retry()
            }
            
            // Failed
            resultCode < 0 -> {
                Log.d(TAG, "Retry failed, return failure")
                Result.failure()
            }
            
            else -> {
                Log.d(TAG, "work succeeded")
                Result.success()
            }
        }
    }
}
