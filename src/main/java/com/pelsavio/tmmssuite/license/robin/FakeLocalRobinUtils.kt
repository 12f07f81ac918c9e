/*
 * Builds fake Robin API calls that answer from locally stored settings instead of the network.
 * getFakeLocalCall wraps an API client in a Call whose enqueue hands the callback a response from
 * getFakeLocalResponse at once. That response is chosen from RobinConfigurationPreference in a
 * fixed order: first the HTTP code for that client type, then its error code and subcode, then a
 * success body specific to the client type. Only GetSmartPassStatus, GetAndStoreDeviceId,
 * SendAppUsages and GetAcstForFirebase are handled; any other client makes the lookup helpers
 * throw IllegalStateException.
 */
package com.pelsavio.tmmssuite.license.robin

import com.pelsavio.tmmssuite.core.app.BaseApplication
import com.pelsavio.tmmssuite.service.RobinConfigurationPreference
import java.util.UUID
import okhttp3.Request
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Timeout
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FakeLocalRobinUtils {
    companion object {
        /**
         * Creates a fake local robin API call, a Call based on the API being called.
         * @see RobinApiClient
         *
         * @param apiClient The local API call client
         * @return A new fake call
         */
        fun getFakeLocalCall(apiClient: RobinApiClient): Call<RobinApiResponse> {
            // enqueue is synchronous here: the callback runs on the caller's thread before enqueue
            // returns. isExecuted and isCanceled always report false, and cancel has no effect.
            return object : Call<RobinApiResponse> {
                override fun isExecuted(): Boolean {
                    return false
                }

                /**
                 * The call keeps no per-call state, so clone returns the same object and it can be
                 * enqueued again.
                 */
                override fun clone(): Call<RobinApiResponse> {
                    return this
                }

                /**
                 * Only enqueue is usable. Code that runs the call synchronously or inspects its
                 * request gets an IllegalStateException.
                 */
                override fun execute(): Response<RobinApiResponse> {
                    throw IllegalStateException("Fake local robin error: Call of execute()")
                }

                /**
                 * An exception from getFakeLocalResponse, such as an unknown client type,
                 * propagates out of enqueue, and the callback is not invoked.
                 */
                override fun enqueue(callback: Callback<RobinApiResponse>) {
                    callback.onResponse(this, getFakeLocalResponse(apiClient))
                }

                override fun cancel() {}

                override fun isCanceled(): Boolean {
                    return false
                }

                override fun request(): Request {
                    throw IllegalStateException("Fake local robin error: Call of request()")
                }

                override fun timeout(): Timeout {
                    return Timeout()
                }
            }
        }

        /**
         * Creates a fake local robin API response based on the current fake local robin preferences.
         * @see RobinConfigurationPreference
         *
         * @return a new fake response
         */
        fun getFakeLocalResponse(apiClient: RobinApiClient): Response<RobinApiResponse> {
            val application = BaseApplication.getInstance()
            val setting = RobinConfigurationPreference.getInstance(application)
            // Each client type reads its own response code setting. For example,
            // GetSmartPassStatus uses smartPassResponseCode.
            val respCode = getRespCode(setting, apiClient)
            // Any code other than 200 returns an error response with an empty body, and any
            // configured error codes are ignored. For example, 500 gives Response.error(500, empty
            // body). Retrofit's Response.error rejects codes below 400, so a stored 204 or 302
            // throws IllegalArgumentException.
            if (respCode != 200) { // 200 is successful
                val body = "".toResponseBody()
                return Response.error(respCode, body)
            }
            // An empty error code string means no error. Otherwise the HTTP status stays 200 and
            // the body carries only a RobinApiErrors with the configured code and subcode and a
            // fixed message.
            if (getErrorCode(setting, apiClient).isNotEmpty()) {
                val errorCode = getErrorCode(setting, apiClient)
                val errorSubcode = getErrorSubCode(setting, apiClient)
                val error = RobinApiErrors(errorCode, "Fake local robin error message", errorSubcode, null)
                val data = RobinApiResponse(null, null, null, null, null, null, error)
                return Response.success(respCode, data)
            }
            // Each success branch fills one positional argument of RobinApiResponse: the smart
            // pass status is the first, the device id the fourth, "ok" the fifth and the acst the
            // sixth.
            if (apiClient is GetSmartPassStatus) {
                val smartPassStatus = setting.smartPassStatus
                val data = RobinApiResponse(smartPassStatus, null, null, null, null, null, null)
                return Response.success(respCode, data)
            }
            if (apiClient is GetAndStoreDeviceId) {
                // A new random UUID is made on every call, so each fake device id request yields a
                // different value.
                val deviceId = UUID.randomUUID().toString()
                val data = RobinApiResponse(null, null, null, deviceId, null, null, null)
                return Response.success(respCode, data)
            }
            if (apiClient is SendAppUsages) {
                val data = RobinApiResponse(null, null, null, null, "ok", null, null)
                return Response.success(respCode, data)
            }
            if (apiClient is GetAcstForFirebase) {
                // Stripping the dashes leaves 32 hex characters. The result is never empty, so
                // GetAcstForFirebase takes its success path.
                val acst = UUID.randomUUID().toString().replace("-", "")
                val data = RobinApiResponse(null, null, null, null, null, acst, null)
                return Response.success(respCode, data)
            }
            throw IllegalStateException("Fake local robin called by unknown API")
        }

        /**
         * getRespCode, getErrorCode and getErrorSubCode share the same four-way dispatch on client
         * type. A new client type needs a branch in all three helpers and a success branch in
         * getFakeLocalResponse.
         */
        private fun getRespCode(setting: RobinConfigurationPreference, apiClient: RobinApiClient): Int {
            if (apiClient is GetSmartPassStatus) {
                return setting.smartPassResponseCode
            }
            if (apiClient is GetAndStoreDeviceId) {
                return setting.deviceIdResponseCode
            }
            if (apiClient is SendAppUsages) {
                return setting.usagesResponseCode
            }
            if (apiClient is GetAcstForFirebase) {
                return setting.localAcstResponseCode
            }
            throw IllegalStateException("Fake local robin called by unknown API")
        }

        private fun getErrorCode(setting: RobinConfigurationPreference, apiClient: RobinApiClient): String {
            if (apiClient is GetSmartPassStatus) {
                return setting.smartPassErrorCodes
            }
            if (apiClient is GetAndStoreDeviceId) {
                return setting.deviceIdErrorCodes
            }
            if (apiClient is SendAppUsages) {
                return setting.usagesErrorCodes
            }
            if (apiClient is GetAcstForFirebase) {
                return setting.localAcstErrorCodes
            }
            throw IllegalStateException("Fake local robin called by unknown API")
        }

        private fun getErrorSubCode(setting: RobinConfigurationPreference, apiClient: RobinApiClient): String {
            if (apiClient is GetSmartPassStatus) {
                return setting.smartPassErrorSubcodes
            }
            if (apiClient is GetAndStoreDeviceId) {
                return setting.deviceIdErrorSubcodes
            }
            if (apiClient is SendAppUsages) {
                return setting.usagesErrorSubcodes
            }
            if (apiClient is GetAcstForFirebase) {
                return setting.localAcstErrorSubcodes
            }
            throw IllegalStateException("Fake local robin called by unknown API")
        }
    }
}
