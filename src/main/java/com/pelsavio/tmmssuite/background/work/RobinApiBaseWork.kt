package com.pelsavio.tmmssuite.background.work

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.WorkerParameters
import app.util2.LogTag
import com.pelsavio.tmmssuite.license.LolaManager
import com.pelsavio.tmmssuite.license.robin.RobinApiClient
import image.ImageLoaderFacade
import kotlinx.coroutines.runBlocking
import java.util.concurrent.CountDownLatch

/**
 * Robin Api base work, for a work that performs certain Robin Api(s).
 *
 * Handle resultCode and refresh token logic.
 *
 * @param context Application context
 * @param workerParams Parameters to setup the internal state of this worker
 */
abstract class RobinApiBaseWork(context: Context, workerParams: WorkerParameters) :
    TmmsBaseWork(context, workerParams), RobinApiClient.RobinApiCallback {

    companion object {

        private val TAG: String = LogTag.buildTag(RobinApiBaseWork::class.java)

        fun getTag(): String {
            return TAG
        }
    }

    /**
     * The latch used to wait for token refresh result
     */
    private var tokenLatch: CountDownLatch? = null

    // Stays at this value until an API result arrives
    var resultCode = -1000


    /**
     * The latch is created before the refresh starts, so awaitTokenRefresh always finds it once a
     * -2 result has arrived.
     */
    private fun refreshToken() {
        tokenLatch = CountDownLatch(1)
        runBlocking {
            LolaManager.startRefreshToken(object : LolaManager.Callback {

                override fun onFailure(
                    failedApiCode: LolaManager.LolaApiCode,
                    result: ImageLoaderFacade.ResultInfo
                ) {
                    Log.d(RobinApiBaseWork.getTag(), "refresh token failed: $failedApiCode/${result.code}")
                    // Only a failed refresh rewrites the code. On success resultCode stays -2,
                    // which is still negative and goes through the caller's retry rules.
                    resultCode = -3
                    tokenLatch?.countDown()
                }

                override fun onSuccess() {
                    Log.d(RobinApiBaseWork.getTag(), "refresh token success")
                    tokenLatch?.countDown()
                }

            })
        }
    }

    /**
     * This does nothing when no refresh was started. Otherwise it blocks the worker thread until a
     * callback counts down, with no timeout.
     */
    fun awaitTokenRefresh() {
        tokenLatch?.apply {
            await()
            Log.d(TAG, "Lola token refresh finished")
        }
    }

    /**
     * Every API result overwrites resultCode, and only -2 triggers a token refresh.
     */
    override fun onApiResult(result: Int, intent: Intent?) {
        resultCode = result
        Log.d(TAG, "API result: $resultCode")
        // Refresh token if needed
        if (resultCode == -2) {
            Log.d(TAG, "Try refresh token before retry work")
            refreshToken()
        }
    }

}
