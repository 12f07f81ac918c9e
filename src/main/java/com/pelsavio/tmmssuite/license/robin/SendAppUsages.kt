/*
 * Sends app usage to the Robin server as a RobinApiClient subclass. makeRequestImpl starts the
 * POST, passing this object as the Retrofit callback. onResponseImpl then converts the parsed body
 * into a RESULT_* code for the caller's callback.
 */
package com.pelsavio.tmmssuite.license.robin

import android.util.Log
import retrofit2.Call

class SendAppUsages(
        robinServerUrl: String,
        callback: RobinApiClient.RobinApiCallback
) : RobinApiClient(robinServerUrl, callback, 0, 0) {

    companion object {
        private val TAG = SendAppUsages::class.java.simpleName
    }

    override fun makeRequestImpl(idToken: String?, data: Any?) {
        Log.d(TAG, "makeRequestImpl()")
        // Any other data, including null, reports a general error at once without a network call.
        if (data is VirusBlockUsages) {
            apiService
                    .sendAppUsages(idToken.toString(), applicationId, data)
                    .enqueue(this)
        } else {
            Log.e(TAG, "Invalid input data, abort")
            callback.onApiResult(RobinApiResult.RESULT_ERROR_GENERIC)
        }
    }

    override fun onResponseImpl(call: Call<RobinApiResponse>, response: RobinApiResponse?) {
        Log.d(TAG, "onResponseImpl()")
        // A null body is mapped to RESULT_ERROR_GENERIC by getResultCodeOf.
        callback.onApiResult(RobinApiResult.getResultCodeOf(response))
    }

}
