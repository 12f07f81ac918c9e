/*
 * Requests the smart pass status from the Robin service with up to 3 retries. On a negative result
 * code, the base class's doRetry is asked to retry with the error code, and isSpecificError limits
 * that to three Robin error codes. When no retry starts, the callback receives the result code
 * together with extra error information built from the error code and subcode.
 */
package com.pelsavio.tmmssuite.license.robin

import android.util.Log
import retrofit2.Call

/**
 * Robin API client that gets the smart pass status
 *
 */
internal class GetSmartPassStatus constructor(
    robinServerUrl: String,
    callback: RobinApiCallback
) : RobinApiClient(robinServerUrl, callback, mRetryMaxCount = 3) {

  companion object {
    private val TAG = GetSmartPassStatus::class.java.simpleName
  }

  override fun makeRequestImpl(acst: String?, ignore: Any?) {
    Log.d(TAG, "makeRequestImpl()")
    apiService.getSmartpassStatus(acst.toString(), applicationId).enqueue(this)
  }

  override fun onResponseImpl(call: Call<RobinApiResponse>, response: RobinApiResponse?) {
    Log.d(TAG, "onResponseImpl()")
    val resultCode = RobinApiResult.getResultCodeOf(response)
    if (resultCode < 0) { // If error
      val error = response?.errors?.code
      // When doRetry returns true, a retry has been started, so the callback is not invoked for
      // this response.
      if (doRetry(call, error)) { // Do retry if the error is a specific retry error
        return
      }
    }
    val errCode = response?.errors?.code
    val errSubCode = response?.errors?.subcode
    // This runs on success too, when the error code and subcode are usually null.
    val extraErrorInfo = RobinApiResult.getExtraErrorInfoIntent(errCode, errSubCode)
    callback.onApiResult(resultCode, extraErrorInfo)
  }

  /**
   * Only these three codes count as worth retrying. A null code never matches.
   */
  override fun isSpecificError(lastRobinError: String?): Boolean {
    return listOf(
        "RBN-ERROR-2005",
        "RBN-ERROR-2006",
        "RBN-ERROR-2007"
    ).contains(lastRobinError)
  }

}
