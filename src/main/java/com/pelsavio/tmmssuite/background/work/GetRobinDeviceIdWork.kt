/*
 * Makes sure a device id is held in LicensePreferences.storedString and hands it on as output
 * data, merged with the worker's input so chained work keeps both. When no id is stored, it runs
 * GetAndStoreDeviceId with itself as the callback and waits for the request and for any token
 * refresh. It then decides from the stored value alone; resultCode is never consulted.
 */
package com.pelsavio.tmmssuite.background.work

import android.content.Context
import android.util.Log
import androidx.work.Data
import androidx.work.WorkerParameters
import app.util2.LogTag
import com.pelsavio.tmmssuite.license.LolaManager
import com.pelsavio.tmmssuite.license.robin.GetAndStoreDeviceId
import com.pelsavio.tmmssuite.service.LicensePreferences
import com.pelsavio.tmmssuite.util.RobinUtils

/**
 * Get and store Robin device ID.
 *
 * @param context Application context
 * @param workerParams Parameters to setup the internal state of this worker
 */
class GetRobinDeviceIdWork(context: Context, workerParams: WorkerParameters) :
    RobinApiBaseWork(context, workerParams) {

    companion object {
        private val TAG: String = LogTag.buildTag(GetRobinDeviceIdWork::class.java)
    }

    override fun doWork(): Result {
        Log.d(TAG, "doWork: GetRobinDeviceIdWork triggered, id: $id, run attempt count: $runAttemptCount")
        

        val licensePreferences = LicensePreferences.getInstance(applicationContext)
        // A stored id skips the request; it is handed on with the input as after a fetch.
        if (!licensePreferences.storedString.isNullOrEmpty()) {
            Log.d(TAG, "Robin device id exists, finish")
            return Result.success(Data.Builder().putAll(inputData)
                .putString("deviceId", licensePreferences.storedString).build())
        }

        // Tells makeRequest whether this is the first attempt rather than a retry.
        val isFirstTime = runAttemptCount == 0
        
        GetAndStoreDeviceId.make(RobinUtils.getSelectedItemName(applicationContext), this).also {
            val tokenLatch = it.makeRequest(
                LolaManager.authToken, applicationContext,
                isFirstTime
            )
            tokenLatch?.await()
        }
        
        Log.d(TAG, "get device id API finished")
        // Waits for a token refresh that onApiResult may have started on code -2, so the check
        // below does not run while that refresh is pending.
        awaitTokenRefresh()

        // Attempt 0 without an id retries and attempt 1 without an id fails, so the request runs
        // at most twice.
        return if (licensePreferences.storedString.isNullOrEmpty()) {
            if (runAttemptCount < 1) {
                Log.d(TAG, "Failed, going to retry")
                Result.retry()
            } else {
                Log.d(TAG, "Retry failed, return failure")
                Result.failure()
            }
        } else {

            Log.d(TAG, "work succeeded, going to send app usages")
            val outputData = Data.Builder()
                .putAll(inputData)
                .putString("deviceId", licensePreferences.storedString)
                .build()
            Result.success(outputData)
        }
    }

}
