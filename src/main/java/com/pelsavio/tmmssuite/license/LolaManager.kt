/*
 * Runs sign-in, token refresh and logout against a single client object and reports each outcome
 * to a caller-supplied Callback. The public suspend entry points take authMutex on
 * Dispatchers.Default, then hand off to internal methods that call the client. The client answers
 * either synchronously with a non-zero code or later through a listener. Each of these paths ends
 * in finishWithSuccess or finishWithFailure, which release the mutex and then notify the caller. A
 * successful token fetch stores idToken through the client, keeps it in authToken and enqueues
 * GetAcstWork. The first access runs init(), which resolves the client and loads any saved token.
 */
package com.pelsavio.tmmssuite.license

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import androidx.appcompat.content.res.AppCompatResources
import app.velrovo.VelroVoAuth
import app.util2.DebugFlags
import app.util2.LogTag
import com.pelsavio.tmmssuite.background.work.GetAcstWork
import com.pelsavio.tmmssuite.core.app.BaseApplication
import image.ImageLoaderFacade
import image.ImageLoaderFacade.RequestConfig
import image.ImageLoaderFacade.ResultInfo
import resources.DrawableIds
import resources.PrefKeys
import resources.ResourceIds
import com.pelsavio.tmmssuite.service.LicensePreferences
import com.pelsavio.tmmssuite.service.LolaErrorSettingPreference
import com.pelsavio.tmmssuite.tracker.FireBaseTracker
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

object LolaManager {
    /**
     * Swapped by setLolaInstance, which init() calls in debug builds, so every later request goes
     * to whichever instance was set last.
     */
    private var lolaClient: ImageLoaderFacade = ImageLoaderFacade()

    /**
     * Holds one of three states: the idToken from the last successful fetch or refresh, null after
     * performLogout, or an empty string after clearAuthToken or a failure with code 55 or 10.
     */
    var authToken: String? = null
        @JvmStatic get
        private set

    private val TAG = LogTag.buildTag(LolaManager::class.java)

    /**
     * Each flow reports its end through one of these methods, and the mutex has already been
     * released by then, so a callback can start another flow without deadlocking.
     */
    interface Callback {
        fun onSuccess()
        fun onFailure(code: LolaApiCode, result: ResultInfo)
    }

    enum class LolaApiCode {
        API_INIT, API_REQUEST_AUTHENTICATION, API_GET_AUTHTOKEN, API_REFRESH_AUTHTOKEN, API_STORE_AUTHTOKEN, API_DELETE_DATA
    }

    /**
     * Used when the client throws IllegalStateException; finishWithFailure treats code 1000 as a
     * sign to run init() again before reporting.
     */
    val noInitResult = ResultInfo(1000, "")

    /**
     * Longest wait, in milliseconds (20 s), for the mutex before an authentication request gives
     * up.
     */
    val requestLockTimeout = 20000L

    /**
     * Refresh waits up to 180 s for the mutex, nine times longer than a login request.
     */
    val refreshLockTimeout = 180000L

    /**
     * Code 1001 tells finishWithFailure that the mutex was never acquired, so it must not be
     * unlocked.
     */
    val lockTimeoutResult = ResultInfo(1001, "")

    /**
     * Reported when the client says no refresh token is available.
     */
    private val noRefreshTokenResult = ResultInfo(56, "")

    /**
     * Serialises request, refresh and logout. It is released in finishWithSuccess or
     * finishWithFailure rather than when the suspend function returns, because the result may
     * arrive later on a client listener.
     */
    private val authMutex = Mutex()

    /**
     * Runs once, on first access to the object, so the client is resolved before any flow can use
     * it.
     */
    init {
        Log.d(TAG, "LolaManager init")
        init()
        BaseApplication.getInstance().getDispatcher().putData(PrefKeys.lolaManagerKey, this)
    }

    /**
     * Sign-in entry point: waits up to requestLockTimeout for the mutex, then starts the
     * browser-style request. A timeout is reported with code 1001, which leaves the mutex alone.
     */
    @JvmStatic
    suspend fun startRequestAuth(activity: Activity?, callback: Callback?) {
        withContext(Dispatchers.Default) {
            Log.d(TAG, "startRequestAuth")
            try {
                withTimeout(requestLockTimeout) {
                    lockAuthMutex()
                }
            } catch (e: TimeoutCancellationException) {
                Log.d(TAG, "request auth timeout while waiting lock")
                finishWithFailure(callback!!, LolaApiCode.API_REQUEST_AUTHENTICATION, lockTimeoutResult)
                return@withContext
            }
            Log.d(TAG, "startRequestAuth: got lock")
            // If the coroutine was cancelled while waiting, the lock is released directly and no
            // callback fires at all.
            if (!isActive) {
                authMutex.unlock()
                Log.i(TAG, "Coroutine is cancelled, return")
                return@withContext
            }
            try {
                startRequestAuthInternal(activity!!, callback!!)
            } catch (e: IllegalStateException) {
                e.printStackTrace()
                Log.e(TAG, "Failed to requestAuthentication() by exception")
                finishWithFailure(callback!!, LolaApiCode.API_REQUEST_AUTHENTICATION, noInitResult)
            }
        }
    }

    /**
     * Code 53 triggers a retry after a 500 ms sleep on the listener's thread. retryCount goes
     * 0→1→2→3, so there are at most four attempts, and a 53 seen at retryCount 3 is reported as a
     * failure.
     */
    private fun startRequestAuthInternal(activity: Activity, callback: Callback, retryCount: Int = 0) {
        val requestConfig = RequestConfig()
        requestConfig.dir = activity.packageName + "://auidlogin"
        requestConfig.isEnabled = false
        Log.d(TAG, "startRequestAuthInternal")
        val apiResult = lolaClient.loadForActivity(activity, requestConfig, object : ImageLoaderFacade.Callback {
            override fun onUriReceived(authUri: Uri) {
                Log.d(TAG, "(async)requestAuthentication onSuccess")
                // Once the request succeeds, the token fetch runs while the mutex is still held;
                // that fetch's finish call releases it.
                fetchAuthTokenInternal(callback)
            }

            override fun onResult(resultInfo: ResultInfo) {
                Log.e(TAG, "(async)requestAuthentication onFailure with result code " + resultInfo.code + " (" + resultInfo.message + ")")
                if (resultInfo.code == 53 && retryCount < 3) { // Retry up to 3 times on result code 53
                    Log.e(TAG, "Retrying...")
                    try {
                        TimeUnit.MILLISECONDS.sleep(500)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                    startRequestAuthInternal(activity, callback, retryCount + 1)
                } else {
                    finishWithFailure(callback, LolaApiCode.API_REQUEST_AUTHENTICATION, resultInfo)
                }
            }
        })
        Log.d(TAG, "(sync) end requestAuthentication")
        // A non-zero synchronous code means the request was not started, so the failure is
        // reported at once.
        if (apiResult.code != 0) {
            Log.e(TAG, "(sync)requestAuthentication failed with result code " + apiResult.code + " (" + apiResult.message + ")")
            finishWithFailure(callback, LolaApiCode.API_REQUEST_AUTHENTICATION, apiResult)
        }
    }

    /**
     * Steps run in a fixed order: clear state, adjust the message, release the mutex (except for
     * 1001), log to the tracker, then call the callback, so the caller never sees a still-locked
     * mutex.
     */
    private fun finishWithFailure(callback: Callback, code: LolaApiCode, resultInfo: ResultInfo) {
        val context = BaseApplication.getInstance()
        var resultInfo = resultInfo
        if (code == LolaApiCode.API_REFRESH_AUTHTOKEN) {
            Log.e(TAG, "Refresh token failed, clear robin device id")
            LicensePreferences.getInstance(context).storedString = null
        }
        // Codes 55 and 10 wipe both the client's stored data and the preference, and leave
        // authToken as an empty string, not null.
        if (resultInfo.code == 55 || resultInfo.code == 10) {
            Log.e(TAG, "Clear LOLa data")
            lolaClient.default
            lolaClient.loadByName("")
            authToken = ""
            LicensePreferences.getInstance(context).storedString = null
        } else if (resultInfo.code == 1000) {
            // Re-init here
            Log.e(TAG, "Possible no init error, re-init before failure callback")
            init()
        }

        // Code 54 is kept, but for sign-in its message is replaced with the localised
        // login-cancelled string.
        if (code == LolaApiCode.API_REQUEST_AUTHENTICATION &&
                resultInfo.code == 54) {
            // User canceled or Chrome is too old: keep code 54 and replace the error message
            Log.e(TAG, "User canceled or Chrome is too old")
            resultInfo = ResultInfo(resultInfo.code, context.getString(ResourceIds.loginCanceledMessage))
        }
        // The mutex has no owner, so unlocking on 1001, when this flow never acquired it, would
        // release a lock held by another flow.
        if (resultInfo.code != 1001) {
            try {
                authMutex.unlock()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
                Log.e(TAG, "Mutex is not locked in finishWithFailure")
            }
        }
        FireBaseTracker.getInstance(context).logLolaAuthFailed(context, code, resultInfo.code, resultInfo.message)
        callback.onFailure(code, resultInfo)
    }

    /**
     * Unlocks before onSuccess so the callback can begin a new flow.
     */
    private fun finishWithSuccess(callback: Callback) {
        try {
            authMutex.unlock()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            Log.e(TAG, "Mutex is not locked in finishWithFailure")
        }
        callback.onSuccess()
    }

    /**
     * Runs only from onUriReceived while the mutex is held. Both the synchronous error path and
     * the listener end in a finish call.
     */
    private fun fetchAuthTokenInternal(callback: Callback) {
        val apiResult = lolaClient.load(null, object : ImageLoaderFacade.ResultListener {
            override fun onResult(resultInfo: ResultInfo) {
                Log.e(TAG, "(async)getAuthToken onFailure with result code " + resultInfo.code)
                finishWithFailure(callback, LolaApiCode.API_GET_AUTHTOKEN, resultInfo)
            }

            override fun onEntry(accessToken: String, expiresIn: Long, idToken: String, auoneToken: String, auoneUrl: String) {
                Log.d(TAG, "(async) getAuthToken.onSuccess")
                val saveAuthTokenResult = lolaClient.loadByName(idToken)
                // Only code 10 aborts the save; any other non-zero code is logged, and the flow
                // still succeeds with the token kept in memory.
                if (saveAuthTokenResult.code == 0) {
                    // success case
                } else {
                    Log.e(TAG, "storeSecureString failed by code: " +
                            saveAuthTokenResult.code + " (" + saveAuthTokenResult.message + ")")
                    if (saveAuthTokenResult.code == 10) {
                        finishWithFailure(callback, LolaApiCode.API_STORE_AUTHTOKEN,
                                saveAuthTokenResult)
                        return
                    }
                }

                // Set before finishWithSuccess so that onSuccess already sees the new token.
                LolaManager.authToken = idToken
                // trigger another worker to get the token
                GetAcstWork.enqueue(BaseApplication.getInstance())
                finishWithSuccess(callback)
            }
        })
        if (apiResult.code != 0) {
            Log.e(TAG, "(sync)getAuthToken onFailure with result code " + apiResult.code)
            finishWithFailure(callback, LolaApiCode.API_GET_AUTHTOKEN, apiResult)
        }
    }

    /**
     * Tries the client's image first, then the bundled drawable, then null. If the client throws
     * IllegalStateException, the bundled drawable is returned instead.
     */
    @JvmStatic
    fun loadLoginLogo(context: Context): Drawable? {
        try {
            val staticIcon = lolaClient.factory.loadDrawable(context, "login_logo_wide.png")
            return staticIcon ?: AppCompatResources.getDrawable(context, DrawableIds.loginLogo)
                    ?: return null
        } catch (e: IllegalStateException) {
            Log.e(TAG, "Failed to get image button")
        }
        return AppCompatResources.getDrawable(context, DrawableIds.loginLogo)
    }

    /**
     * Unlike the other flows, this waits for the mutex with no timeout and no cancellation check.
     * authToken is cleared first, so it stays null even if deletion fails.
     */
    @JvmStatic
    suspend fun performLogout(callback: Callback?) {
        withContext(Dispatchers.Default) {
            Log.d(TAG, "performLogout")
            lockAuthMutex()
            try {
                authToken = null
                var apiResult = lolaClient.loadByName("")
                // A failure here is only logged; the outcome reported to the caller depends only
                // on the following reset.
                if (apiResult.code != 0) {
                    Log.e(TAG, "Failed to clear stored data:  " + apiResult.code + " (" + apiResult.message + ")")
                }
                apiResult = lolaClient.default
                if (apiResult.code == 0) {
                    finishWithSuccess(callback!!)
                } else {
                    Log.e(TAG, "Failed to clear stored data:  " + apiResult.code + " (" + apiResult.message + ")")
                    finishWithFailure(callback!!, LolaApiCode.API_DELETE_DATA, apiResult)
                }
            } catch (e: IllegalStateException) {
                Log.e(TAG, "Failed to delete data by no initialization")
                finishWithFailure(callback!!, LolaApiCode.API_DELETE_DATA, noInitResult)
            }
        }
    }

    private suspend fun lockAuthMutex() {
        authMutex.lock()
    }

    /**
     * Refresh entry point with the longer 180 s lock timeout. A failure with code
     * API_REFRESH_AUTHTOKEN also clears storedString in finishWithFailure.
     */
    @JvmStatic
    suspend fun startRefreshToken(callback: Callback) {
        withContext(Dispatchers.Default) {
            Log.d(TAG, "startRefreshToken")
            try {
                withTimeout(refreshLockTimeout) {
                    lockAuthMutex()
                }
            } catch (e: TimeoutCancellationException) {
                Log.d(TAG, "token refresh timeout while waiting lock")
                finishWithFailure(callback, LolaApiCode.API_REFRESH_AUTHTOKEN, lockTimeoutResult)
                return@withContext
            }
            Log.d(TAG, "startRefreshToken got lock")
            try {
                startRefreshTokenInternal(callback)
            } catch (e: IllegalStateException) {
                e.printStackTrace()
                Log.e(TAG, "Failed to refreshAuthToken() by exception")
                finishWithFailure(callback, LolaApiCode.API_REFRESH_AUTHTOKEN, noInitResult)
            }
        }
    }

    /**
     * Mirrors startRequestAuthInternal: up to four attempts on code 53, and the same idToken save
     * and success path. It stops early with code 56 if the client has no refresh token.
     */
    private fun startRefreshTokenInternal(callback: Callback, retryCount: Int = 0) {
        Log.d(TAG, "startRefreshTokenInternal")
        if (!lolaClient.isAvailable) {
            Log.e(TAG, "LOLa refresh token doesn't exist")
            finishWithFailure(callback, LolaApiCode.API_REFRESH_AUTHTOKEN, noRefreshTokenResult)
            return
        }
        val apiResult = lolaClient.loadWithListener(object : ImageLoaderFacade.ResultListener {
            override fun onResult(resultInfo: ResultInfo) {
                Log.e(TAG, "(async)refreshAuthToken onFailure with result code " + resultInfo.code)
                if (resultInfo.code == 53 && retryCount < 3) { // Retry up to 3 times on result code 53
                    Log.e(TAG, "Retrying...")
                    try {
                        TimeUnit.MILLISECONDS.sleep(500)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                    startRefreshTokenInternal(callback, retryCount + 1)
                } else {
                    finishWithFailure(callback, LolaApiCode.API_REFRESH_AUTHTOKEN, resultInfo)
                }
            }

            override fun onEntry(accessToken: String, expiresIn: Long, idToken: String, auoneToken: String, auoneUrl: String) {
                Log.e(TAG, "(async)refreshAuthToken onSuccess")

                // save auth token
                val saveAuthTokenResult = lolaClient.loadByName(idToken)
                if (saveAuthTokenResult.code == 0) {
                    // success case
                } else {
                    Log.e(TAG, "storeSecureString failed by code: " +
                            saveAuthTokenResult.code + " (" + saveAuthTokenResult.message + ")")
                    if (saveAuthTokenResult.code == 10) {
                        finishWithFailure(callback, LolaApiCode.API_STORE_AUTHTOKEN,
                                saveAuthTokenResult)
                        return
                    }
                }
                LolaManager.authToken = idToken

                // trigger another worker to get the token
                GetAcstWork.enqueue(BaseApplication.getInstance())
                finishWithSuccess(callback)
            }
        })
        if (apiResult.code != 0) {
            Log.e(TAG, "(sync)refreshAuthToken failed with result code " + apiResult.code)
            finishWithFailure(callback, LolaApiCode.API_REFRESH_AUTHTOKEN, apiResult)
        }
    }

    /**
     * On success, authToken is loaded from the locator's name, or null if there is no locator. A
     * failure is only logged to the tracker and throws nothing, so later calls surface it as
     * IllegalStateException, which is mapped to code 1000.
     */
    fun init() {
        if (DebugFlags.isDebug()) {
            val context = BaseApplication.getInstance()
            // In debug builds the client is replaced according to a stored preference before
            // resolve runs.
            setLolaInstance(if (LolaErrorSettingPreference.getInstance(context).useVelroVo) {
                VelroVoAuth()
            } else {
                ImageLoaderFacade()
            })
        }
        val apiResult = lolaClient.resolve(BaseApplication.getInstance(), "YOUR_LOLA_CLIENT_ID")
        if (apiResult.code == 0) {
            Log.d(TAG, "init success")
            authToken = lolaClient.locator?.name
        } else {
            Log.e(TAG, "init failed by code " + apiResult.code + " (" + apiResult.message + ")")
            val context = BaseApplication.getInstance()
            FireBaseTracker.getInstance(context).logLolaAuthFailed(context, LolaApiCode.API_INIT, apiResult.code, apiResult.message)
        }
    }

    /**
     * Does not reload authToken; call init() afterwards to resolve the new instance.
     */
    fun setLolaInstance(lolaInstance: ImageLoaderFacade) {
        lolaClient = lolaInstance
    }

    @JvmStatic
    fun clearAuthToken() {
        authToken = ""
    }
}
