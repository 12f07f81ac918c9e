/*
 * Checks SmartPass membership by sending a GetSmartPassStatus request on its own HandlerThread,
 * then reports the outcome to a MarketLicenseCallback. The constructor creates the thread.
 * startAndJoin starts it, and once the thread's looper is ready the first request is posted;
 * meanwhile the caller blocks until the thread ends. Results arrive in onApiResult. Code -2
 * refreshes the token and posts a second request with isFirstRequest false. Any other code quits
 * the thread, which lets join return, and then maps 1 to onSuccess, 2 to onNeedLogin and
 * everything else to onFailure.
 */
package com.pelsavio.tmmssuite.service

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import app.util2.LogTag
import com.pelsavio.tmmssuite.core.app.BaseApplication
import com.pelsavio.tmmssuite.license.LolaManager
import com.pelsavio.tmmssuite.license.robin.GetSmartPassStatus
import com.pelsavio.tmmssuite.license.robin.RobinApiClient
import com.pelsavio.tmmssuite.util.RobinUtils
import kotlinx.coroutines.runBlocking
import image.ImageLoaderFacade.ResultInfo

class KDDIMarketLicenseManager :
        RobinApiClient.RobinApiCallback
{
    private val callback: MarketLicenseCallback
    private var robinThread: RobinApiThread

    interface MarketLicenseCallback {
        fun onSuccess()

        fun onFailure(resultCode: Int, intent: Intent?)

        fun onNeedLogin()
    }

    constructor(ecResultCallback: MarketLicenseCallback) {
        callback = ecResultCallback
        val appContext: Context = BaseApplication.getInstance()
        robinThread = RobinApiThread("robin-api-client-thread", this, appContext)
    }

    // Posts the first request from onLooperPrepared, so the looper is guaranteed to exist before
    // any Handler is built on it.
    private class RobinApiThread(name: String, private val callback: RobinApiClient.RobinApiCallback, private val context: Context) :
            HandlerThread(name) {

        override fun onLooperPrepared() {
            super.onLooperPrepared()
            postRegistrationTask()
        }

        fun postRegistrationTask(isFirstRequest: Boolean = true) {
            // A Handler on this thread's own looper makes the request run on this thread, not on
            // the caller's.
            val handler = Handler(this.looper)
            handler.post(Runnable {
                Log.i(logTag, "startRegistrationTask()")
                GetSmartPassStatus(RobinUtils.getSelectedItemName(context), callback).makeRequest(
                        LolaManager.authToken,
                        context,
                        isFirstRequest
                )
            })
        }
    }

    // Blocks the calling thread until onApiResult quits the looper. An interrupt is only printed,
    // and the method then returns while the check may still be running.
    fun startAndJoin() {
        robinThread.start()
        try {
            robinThread.join()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    override fun onApiResult(resultCode: Int, intent: Intent?) {
        if (resultCode == -2) {
            // the token has to be refreshed before the request is retried
            retryAfterRefreshToken(intent)
            // Returning before quit keeps the thread's looper alive, so retryAfterRefreshToken can
            // post the repeated request to it.
            return
        }
        // Quitting ends the looper, which lets the thread finish and startAndJoin return.
        robinThread.quit()
        Log.i(TAG, "onApiResult() - resultCode: $resultCode")
        // 1 is a SmartPass member, 2 is not one (RobinApiResult).
        when (resultCode) {
            1 -> {
                callback.onSuccess()
            }
            2 -> {
                callback.onNeedLogin()
            }
            else -> callback.onFailure(resultCode, intent)
        }
    }

    private fun retryAfterRefreshToken(intent: Intent?) {
        Log.d(TAG, "retryAfterRefreshToken()")
        // runBlocking holds the caller of onApiResult until the block completes. The refresh
        // callbacks then decide between retrying and failing.
        runBlocking {
            LolaManager.startRefreshToken(object : LolaManager.Callback {
                override fun onFailure(failedApiCode: LolaManager.LolaApiCode, result: ResultInfo) {
                    Log.d(logTag, "startRefreshToken onLOLaFailure")
                    // -3 is neither 1 nor 2, so onApiResult quits the thread and ends in
                    // callback.onFailure.
                    onApiResult(-3, intent)
                }

                override fun onSuccess() {
                    Log.d(logTag, "refresh token success, now retry registration task")
                    // The thread is still running because the -2 path skipped quit, so the retry
                    // reuses its looper.
                    robinThread.postRegistrationTask(false)
                }
            })
            Log.d(TAG, "handleTokenExpiredError() end")
        }
    }


    companion object {
        private val TAG = LogTag.buildTag(KDDIMarketLicenseManager::class.java)

        val logTag: String
            get() = TAG
    }
}
