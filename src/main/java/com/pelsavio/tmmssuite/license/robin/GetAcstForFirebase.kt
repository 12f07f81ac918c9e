/*
 * Requests an acst from the Robin service and, when the response succeeds with a non-empty value,
 * sets it as the Firebase user identifier. makeRequestImpl enqueues the API call with this object
 * as its callback. onResponseImpl maps the response to a result code through RobinApiResult and
 * always reports that code to the callback. A success with a missing acst is reported as -1000.
 */
package com.pelsavio.tmmssuite.license.robin

import android.util.Log
import util.BuildInfo
import com.pelsavio.tmmssuite.core.app.BaseApplication
import com.pelsavio.tmmssuite.tracker.FireBaseTracker
import retrofit2.Call

/**
 * Robin API client that gets the acst and sets it as the Firebase user identifier
 *
 */
internal class GetAcstForFirebase constructor (
	robinServerUrl: String,
	callback: RobinApiCallback
) : RobinApiClient(robinServerUrl, callback, 0, 0) {

	companion object {

		private val TAG = GetAcstForFirebase::class.java.simpleName

		fun make(robinServerUrl: String, callback: RobinApiCallback): GetAcstForFirebase {
			return GetAcstForFirebase(robinServerUrl, callback)
		}

	}

	/**
	 * A null acst becomes the text "null" through Kotlin's nullable toString, and that text is
	 * sent.
	 */
	override fun makeRequestImpl(acst: String?, ignore: Any?) {
		Log.d(TAG, "makeRequestImpl()")
		apiService.getAcst(acst.toString(), applicationId).enqueue(this)
	}

	override fun onResponseImpl(call: Call<RobinApiResponse>, response: RobinApiResponse?) {
		Log.d(TAG, "onResponseImpl()")
		var resultCode = RobinApiResult.getResultCodeOf(response)
		// A result code of 3 is the success case here. Every other code skips the Firebase update
		// but is still reported below.
		if (resultCode == 3) {
			Log.d(TAG, "Got acst")
			val apiStatus = response?.acst
			if (BuildInfo.isDebug()) {
				Log.d(TAG, "ACST: $apiStatus")
			}
			if (apiStatus.isNullOrEmpty()) {
				// The server reported success but gave no usable acst, so the callback receives
				// -1000 instead of 3.
				resultCode = -1000
				Log.d(TAG, "Failed to get acst")
			} else {
				val firebaseTracker = FireBaseTracker.getInstance(BaseApplication.getInstance())
				firebaseTracker.setUserIdentifier(apiStatus)
			}
		} else {
			Log.d(TAG, "Failed to get acst")
		}
		callback.onApiResult(resultCode)
	}

}
