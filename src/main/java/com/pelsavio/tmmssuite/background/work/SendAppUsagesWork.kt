/*
 * Builds an app-usage report from the app's current settings and sends it through the robin API as
 * WorkManager background work. Each public companion method fills a different set of optional
 * fields and calls enqueueWork, which copies the stored device id and RobinUtils settings into a
 * Data object. When no device id is stored, the report is chained after a GetRobinDeviceIdWork
 * request; otherwise it is enqueued alone. doWork reads the same keys back, builds
 * VirusBlockUsages, calls SendAppUsages and turns resultCode into success, one retry, or failure.
 */
package com.pelsavio.tmmssuite.background.work

import android.content.Context
import android.util.Log

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.hasKeyWithValueOfType

import com.pelsavio.tmmssuite.license.LolaManager
import com.pelsavio.tmmssuite.license.LicenseManager
import com.pelsavio.tmmssuite.license.robin.SendAppUsages
import com.pelsavio.tmmssuite.license.robin.VirusBlockUsages
import com.pelsavio.tmmssuite.service.LicensePreferences
import com.pelsavio.tmmssuite.util.RobinUtils

import app.util2.DebugFlags
import app.util2.LogTag

import java.util.Date
import java.util.concurrent.TimeUnit

class SendAppUsagesWork(context: Context, workerParams: WorkerParameters) :
    RobinApiBaseWork(context, workerParams) {

    companion object AppUsagesEnqueuer {
        val logTag = LogTag.buildTag(SendAppUsagesWork::class.java)

        private const val DELAY_THRESHOLD_MILLIS = 1000L
        /**
         * Time of the previous computeDelay call in epoch milliseconds. It starts at 0, so the
         * first call gets no delay, and it is only touched inside the synchronized computeDelay.
         */
        private var lastRequestTime : Long = 0L

        @Synchronized
        private fun computeDelay() : Long {
            val current = Date().time
            val last = lastRequestTime
            lastRequestTime = current
            if (current - last < DELAY_THRESHOLD_MILLIS) {
                Log.d(logTag, "Delay new robin device id work for $DELAY_THRESHOLD_MILLIS milliseconds")
                return DELAY_THRESHOLD_MILLIS
            }

            return 0
        }

        /**
         * For non-debug builds, masks everything after each id key up to the next comma, in both
         * the "key : value" and "key=value" forms.
         */
        private fun redactSensitive(log: String) : String {
            if (!DebugFlags.isDebugBuild()) {
                return log
                    .replace(Regex("deviceId : [^,]+"), "deviceid : ***")
                    .replace(Regex("registeredDeviceId : [^,]+"), "registeredDeviceId : ***")
                    .replace(Regex("deviceId=[^,]+"), "deviceId=***")
                    .replace(Regex("registeredDeviceId=[^,]+"), "registeredDeviceId=***")
            }
            return log
        }

        /**
         * Optional parameters left null are not written into the Data, so doWork can tell an
         * omitted field from a real value. workName names the unique work, and each public sender
         * passes its own name.
         */
        private fun enqueueWork(
            context: Context,
            workName: String,
            isAntimalScanResultOk: String? = null,
            antimalScanResultDateTime: String? = null,
            blockedWebSiteCount: Int? = null,
            wtpScanDateTime: String? = null,
            blockedPaymentCount: Int? = null,
            evrivoScanDateTime: String? = null
        ) {
            if (LicenseManager.isLicenseActive(context)) {
                Log.d(logTag, "No license, return")
                return
            }
            // May be null or empty, and that decides below whether a device-id fetch is chained
            // first.
            val deviceId = LicensePreferences.getInstance(context).storedString
            val data = Data.Builder().run {
                // Only a null id is left out here. An empty id is still written, but the isEmpty
                // check further down still chains the fetch for it.
                if (deviceId != null) {
                    Log.d(logTag, "Robin device id exists")
                    putString("deviceId", deviceId)
                }

                val helpers = RobinUtils
                // These settings are captured at enqueue time, so the report shows the state at
                // this moment even if it runs much later after delays or backoff.
                putInt("isForegroundEvent", helpers.getUiCondition())
                putString("applicationVersion", helpers.getVersionName())
                putInt("osType", helpers.getOsType(context))
                putString("registeredDeviceName", helpers.getDeviceModel())
                putString("registeredDeviceId", helpers.getDeviceUniqueId2(context))
                putBoolean("isTurnedOnAntiUnauthorizedApplication", helpers.isMonitoringEnabled(context))
                putBoolean("isTurnedOnAppPermissionCheck", helpers.isFeatureEnabled(context))
                putInt("webThreatProtectionLevel", helpers.getStoredCount())
                putBoolean("isTurnedOnPaymentProtection", helpers.isActive(context))

                // Put as optional
                if (isAntimalScanResultOk != null) {
                    putString("isUnauthorizedApplicationScanResultOk", isAntimalScanResultOk)
                }

                if (antimalScanResultDateTime != null) {
                    putString("unauthorizedApplicationScanDatetime", antimalScanResultDateTime)
                }

                if (blockedWebSiteCount != null) {
                    putInt("blockedWebsiteCount", blockedWebSiteCount)
                }

                if (wtpScanDateTime != null) {
                    putString("webThreatProtectionScanDatetime", wtpScanDateTime)
                }

                if (blockedPaymentCount != null) {
                    putInt("blockedPaymentCount", blockedPaymentCount)
                }

                if (evrivoScanDateTime != null) {
                    putString("paymentProtectionScanDatetime", evrivoScanDateTime)
                }

                // build() is the value of the run block, so data holds the finished Data.
                build()
            }

            Log.d(logTag, "Work name: $workName")
            Log.d(logTag, "Dump input data: ${redactSensitive(data.toString())}")

            val workManager = WorkManager.getInstance(context)
            // Needs a network connection and waits 10 s before its first run. On Result.retry() it
            // backs off linearly, starting at 10 s.
            val antimalRequest =
                OneTimeWorkRequest.Builder(SendAppUsagesWork::class.java)
                    .addTag(TmmsWorkTags.SEND_VIRUSBLOCK_USAGES.tag)
                    .setConstraints(Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .setBackoffCriteria(
                        BackoffPolicy.LINEAR,
                        10000L,
                        TimeUnit.MILLISECONDS
                    )
                    .setInputData(data)
                    .setInitialDelay(
                        10000L,
                        TimeUnit.MILLISECONDS
                    )
                    .build()

            if (deviceId == null || deviceId.isEmpty()) {
                Log.d(logTag, "Enqueue chain of GetRobinDeviceIdWork - SendAppUsagesWork")
                val getDeviceIdBuilder =
                    OneTimeWorkRequest.Builder(GetRobinDeviceIdWork::class.java)
                        .addTag(TmmsWorkTags.GET_ROBIN_DEVICE_ID.tag)
                // The fetch gets the same Data plus computeDelay's spacing. In a WorkManager
                // chain, the follow-up report's input is merged with this request's output by
                // default. That merge is the only way a non-empty deviceId can reach the report
                // here.
                val getDeviceIdRequest = getDeviceIdBuilder
                    .setConstraints(Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .setBackoffCriteria(
                        BackoffPolicy.LINEAR,
                        10000L,
                        TimeUnit.MILLISECONDS
                    )
                    .setInitialDelay(
                        computeDelay(),
                        TimeUnit.MILLISECONDS
                    )
                    .setInputData(data)
                    .build()
                // REPLACE cancels pending work under the same name. Repeated calls from one sender
                // keep only the newest chain, while senders with different names run side by side.
                workManager.beginUniqueWork(
                    workName,
                    ExistingWorkPolicy.REPLACE,
                    getDeviceIdRequest
                )
                    .then(antimalRequest)
                    .enqueue()
            } else {
                Log.d(logTag, "Enqueue SendAppUsagesWork")
                // Same REPLACE rule as above, applied to the single report request.
                workManager.enqueueUniqueWork(
                    workName,
                    ExistingWorkPolicy.REPLACE,
                    antimalRequest
                )
            }
        }

        @JvmStatic
        fun sendBaseInfo(context: Context) {
            Log.d(logTag, "Send base info")
            enqueueWork(context, "App Usages: Base info")
        }

        @JvmStatic
        fun sendBlockCounts(context: Context, wtpBlockCount: Int, evrivoBlockCount: Int) {
            Log.d(logTag, "Send wtp block count: $wtpBlockCount, evrivo block count: $evrivoBlockCount")
            enqueueWork(context, "App Usages: WTP/Evrivo block count",
                blockedWebSiteCount = wtpBlockCount, blockedPaymentCount = evrivoBlockCount)
        }

        @JvmStatic
        fun sendAntimalwareScanResult(context: Context, isOk: String, date: String) {
            Log.d(logTag, "Send antimalware scan result: $isOk and datetime: $date")
            enqueueWork(context, "App Usages: Antimalware scan result",
                isAntimalScanResultOk = isOk, antimalScanResultDateTime = date)

        }

        @JvmStatic
        fun sendEvrivoScanDatetime(context: Context, date: String) {
            Log.d(logTag, "Send evrivo scan datetime: $date")
            enqueueWork(context, "App Usages: Evrivo scan datetime", evrivoScanDateTime = date)
        }

        @JvmStatic
        fun sendWtpBlockDatetime(context: Context, date: String) {
            Log.d(logTag, "Send wtp block datetime: $date")
            enqueueWork(context, "App Usages: WTP block datetime", wtpScanDateTime = date)
        }
    }

    /**
     * Waits on the API's returned object and calls awaitTokenRefresh before reading resultCode,
     * then turns that code into a WorkManager Result.
     */
    override fun doWork(): Result {
        val id = this.id
        val attempt = this.runAttemptCount
        Log.d(logTag, "doWork: SendAppUsagesWork triggered, id: $id, run attempt count: $attempt")
        Log.d(logTag, "Dump input data: ${redactSensitive(this.inputData.toString())}")

        if (LicenseManager.isLicenseActive(applicationContext)) {
            Log.d(logTag, "License expired, abort work")
            return Result.failure()
        }

        // runAttemptCount is 0 on the first run and 1 on the one retry allowed below. makeRequest
        // receives this flag.
        val isFirstRun = (attempt == 0)
        val deviceId = inputData.getString("deviceId")
        val isForegroundEvent = inputData.getInt("isForegroundEvent", 0)
        val applicationVersion = inputData.getString("applicationVersion")
        // enqueueWork always writes osType, so this fallback only matters when the key is absent.
        val osType = inputData.getInt("osType", RobinUtils.getOsType(applicationContext))
        val registeredDeviceName = inputData.getString("registeredDeviceName")
        val registeredDeviceId = inputData.getString("registeredDeviceId")
        val isTurnedOnAntiUnauthorizedApplication = inputData.getBoolean("isTurnedOnAntiUnauthorizedApplication", false)
        val isTurnedOnAppPermissionCheck = inputData.getBoolean("isTurnedOnAppPermissionCheck", false)
        val webThreatProtectionLevel = inputData.getInt("webThreatProtectionLevel", 0)
        val isTurnedOnPaymentProtection = inputData.getBoolean("isTurnedOnPaymentProtection", false)
        val isUnauthorizedApplicationScanResultOk = inputData.getString("isUnauthorizedApplicationScanResultOk")
        val unauthorizedApplicationScanDatetime = inputData.getString("unauthorizedApplicationScanDatetime")
        // getInt needs a default, so the key is checked first to keep an unsent count as null
        // rather than 0. For example, sendBaseInfo leaves both counts null, while
        // sendBlockCounts(ctx, 0, 5) gives 0 and 5.
        val blockedWebsiteCount = if (inputData.hasKeyWithValueOfType<Int>("blockedWebsiteCount")) {
            inputData.getInt("blockedWebsiteCount", 0)
        } else null
        val blockedPaymentCount = if (inputData.hasKeyWithValueOfType<Int>("blockedPaymentCount")) {
            inputData.getInt("blockedPaymentCount", 0)
        } else null
        val webThreatProtectionScanDatetime = inputData.getString("webThreatProtectionScanDatetime")
        val paymentProtectionScanDatetime = inputData.getString("paymentProtectionScanDatetime")

        val virusBlockUsages = VirusBlockUsages(
            deviceId,
            isForegroundEvent,
            osType,
            applicationVersion,
            registeredDeviceName,
            registeredDeviceId,
            isTurnedOnAntiUnauthorizedApplication,
            isTurnedOnAppPermissionCheck,
            webThreatProtectionLevel,
            isTurnedOnPaymentProtection,
            isUnauthorizedApplicationScanResultOk,
            unauthorizedApplicationScanDatetime,
            blockedWebsiteCount,
            webThreatProtectionScanDatetime,
            blockedPaymentCount,
            paymentProtectionScanDatetime
        )
        // A missing or empty id fails at once with no retry. In the chained case the id must come
        // from the merged parent output.
        if (virusBlockUsages.deviceId.isNullOrEmpty()) {
            Log.d(logTag, "Robin device id is null. Abort.")
            return Result.failure()
        }
        Log.d(logTag, "Dump VirusBlockUsages: ${redactSensitive(virusBlockUsages.toString())}")

        val api = SendAppUsages(RobinUtils.getSelectedItemName(applicationContext), this)
        // countdown may be null. When it is not, the wait below holds this worker thread, so
        // resultCode is only read after that wait.
        val countdown = api.makeRequest(LolaManager.authToken, applicationContext, isFirstRun, virusBlockUsages)

        countdown?.await()

        Log.d(logTag, "Send app usages API finished")

        awaitTokenRefresh()

        // resultCode 3 succeeds. Otherwise, on attempt 0, -3 fails and any other code retries; on
        // a later attempt any non-3 code fails. For example, code 0 twice gives retry, then
        // failure, so the request runs at most twice.
        return if (this.resultCode == 3) {
            Log.d(logTag, "work succeeded")
            Result.success()
        } else {
            if (attempt < 1) {
                if (this.resultCode == -3) {
                    Log.d(logTag, "Refresh token failed, don't retry and return failure,")
                    Result.failure()
                } else {
                    Log.d(logTag, "Failed, going to retry work")
                    Result.retry()
                }
            } else {
                Log.d(logTag, "Retry failed, return failure")
                Result.failure()
            }
        }
    }
}
