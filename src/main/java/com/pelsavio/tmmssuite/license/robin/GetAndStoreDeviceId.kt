/*
 * Requests a device ID from the Robin service and stores it in LicensePreferences when the result
 * code is 3. makeRequestImpl enqueues the call with this object as its callback, and
 * onResponseImpl handles the answer. The result code is passed to the callback on both success and
 * failure.
 */
package com.pelsavio.tmmssuite.license.robin

import android.util.Log
import util.BuildInfo
import com.pelsavio.tmmssuite.core.app.BaseApplication
import com.pelsavio.tmmssuite.service.LicensePreferences
import retrofit2.Call

/**
 * Robin API client that gets and stores the device ID
 *
 */
internal class GetAndStoreDeviceId constructor(
    robinServerUrl: String,
    callback: RobinApiCallback
): RobinApiClient(robinServerUrl, callback, 0, 0) {

  companion object {
    private val TAG = GetAndStoreDeviceId::class.java.simpleName

    fun make(robinServerUrl: String, callback: RobinApiCallback): GetAndStoreDeviceId {
      return GetAndStoreDeviceId(robinServerUrl, callback)
    }
  }

  override fun makeRequestImpl(acst: String?, ignore: Any?) {
    Log.d(TAG, "makeRequestImpl()")
    // A null acst is sent as the text "null".
    apiService.getDeviceId(acst.toString(), applicationId).enqueue(this)
  }

  override fun onResponseImpl(call: Call<RobinApiResponse>, response: RobinApiResponse?) {
    Log.d(TAG, "onResponseImpl()")
    val resultCode = RobinApiResult.getResultCodeOf(response)
    if (resultCode == 3) {
      Log.d(TAG, "Got device id")
      val deviceId = response?.deviceId
      if (BuildInfo.isDebug()) {
        Log.d(TAG, "Device id: $deviceId")
      }
      val pref = LicensePreferences.getInstance(BaseApplication.getInstance())
      // This path has no empty check, so a missing deviceId is stored as the text "null".
      pref.setStoredString(deviceId.toString())
    } else {
      Log.d(TAG, "Failed to get device id")
    }
    callback.onApiResult(resultCode)
  }

}
