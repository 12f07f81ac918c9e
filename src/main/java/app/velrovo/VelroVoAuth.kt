/*
 * Implements the ImageLoaderFacade operations by reading scripted result strings from
 * LolaErrorSettingPreference, so each call's outcome is chosen by stored keys. The load methods
 * and loadByName return the mapped sync code at once; "IllegalStateException(1000)" throws, and
 * only "LOLA_RESULT_NO_ERROR(0)" lets a load method post an async outcome to the caller's listener
 * on the main looper 500 ms later. resolve must succeed before isAvailable may be called.
 * loadByName stores the token that loadWithListener and getLocator read back. loadForActivity
 * either launches LolaBlankActivity and lets ActivityWatcher deliver the outcome when it is
 * destroyed, or posts it directly, using counters kept in the companion.
 */
package app.velrovo

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.util2.LogTag
import com.pelsavio.tmmssuite.core.app.BaseApplication
import com.pelsavio.tmmssuite.velrovo.LolaBlankActivity
import com.pelsavio.tmmssuite.service.LolaErrorSettingPreference
import image.ImageLoaderFacade

class VelroVoAuth : ImageLoaderFacade() {
    private val TAG: String = LogTag.buildTag(VelroVoAuth::class.java)
    /**
     * Set only by resolve; a new instance starts false, and isAvailable throws while it is false.
     */
    private var initialized = false
    /**
     * Kept so ActivityWatcher can reach the listener of the latest loadForActivity call after that
     * method has returned; it is lateinit, so loadForActivity must set it before the watcher
     * fires.
     */
    lateinit var mCallback: Callback
    /**
     * Async outcome for the latest loadWithListener or loadForActivity call; the posted lambdas
     * and the watcher read the field when they run, not when they were posted.
     */
    lateinit var mAsyncResult: String
    /**
     * One watcher per instance, so unregistering it in loadForActivity removes any earlier
     * registration of it.
     */
    private val activityWatcher = ActivityWatcher()

    companion object {
        // Companion fields are shared by every instance. When true, loadForActivity launches
        // LolaBlankActivity and leaves delivery to ActivityWatcher; the direct-post path sets it
        // back to true afterwards.
        private var needsBlankActivity = true
        // Shared by loadWithListener and loadForActivity, so connection-error scripts on both
        // advance one count.
        private var failureCount = 0

        private fun deliverAccessToken(callback: ResultListener, token: String) {
            callback.onEntry("accessToken", 0, token, "auoneToken", "auoneUrl")
        }

        private fun deliverRefreshedToken(callback: ResultListener, token: String?) {
            // Prefixes the stored token, so a stored "abc" arrives as "refreshed_abc".
            callback.onEntry("accessToken", 0, "refreshed_$token", "auoneToken", "auoneUrl")
        }
    }

    /**
     * Clears the stored test values and the refresh-token flag.
     */
    override fun getDefault(): ResultInfo {
            LolaErrorSettingPreference.getInstance(BaseApplication.getInstance()).apply {
                clearTestValues()
                hasRefreshToken = false
            }

            // Always maps to code 0, since the string carries "(0)".
            return ErrorMapper.toAuthResult("LOLA_RESULT_NO_ERROR(0)")
        }

    override fun isAvailable(): Boolean {
            // Only resolve sets the flag, so calling this before a successful resolve throws.
            if (!initialized) {
                throw IllegalStateException("refreshTokenExists(): Not initialized")
            }
            return LolaErrorSettingPreference.getInstance(BaseApplication.getInstance()).hasRefreshToken
        }

    override fun load(
        optionParam: RequestParams?,
        callback: ResultListener
    ): ResultInfo? {
        Log.d(TAG, "Use fake getAuthToken")
        return LolaErrorSettingPreference.getInstance(BaseApplication.getInstance()).run {
            val id = "test.get.auth.sync"
            // A null sync code passes both checks below, posts nothing and maps to code 0.
            val syncErrorCode = getPreferenceString(id)
            val asyncErrorCode = getPreferenceString("test.get.auth.async")

            // Checked before anything is posted, so a throwing call never reaches the listener.
            if ("IllegalStateException(1000)" == syncErrorCode) {
                throw IllegalStateException("Throw fake IllegalStateException")
            }

            if ("LOLA_RESULT_NO_ERROR(0)" == syncErrorCode) {
                if ("SUCCESS" == asyncErrorCode) {
                    // Set at once, before the delayed token delivery, so isAvailable reports true
                    // before the listener hears back.
                    hasRefreshToken = true
                    val mainHandler = Handler(Looper.getMainLooper())
                    mainHandler.postDelayed(
                        { deliverAccessToken(callback, "idToken") },
                        500
                    )
                } else {
                    // Any async value other than "SUCCESS", null included, is delivered as an
                    // error; "LOLA_USER_CANCEL(54)" gives code 54.
                    val mainHandler = Handler(Looper.getMainLooper())
                    mainHandler.postDelayed(
                        { deliverError(callback, asyncErrorCode) },
                        500
                    )
                }
            }

            // Returned right away; the listener callback arrives later on the main thread.
            ErrorMapper.toAuthResult(syncErrorCode)
        }
    }

    override fun resolve(
        context: Context,
        clientId: String
    ): ResultInfo {
        Log.d(TAG, "Use fake init")
        val errorCode = LolaErrorSettingPreference.getInstance(context).getPreferenceString("test.init.value.lola")
        // Both strings map to code 0 below, as "DEFAULT" has no parenthesised number; any other
        // value, null included, leaves the instance uninitialised.
        if ("LOLA_RESULT_NO_ERROR(0)" == errorCode || "DEFAULT" == errorCode) {
            initialized = true
        } else {
            initialized = false
        }

        return ErrorMapper.toAuthResult(errorCode)
    }

    override fun loadWithListener(callback: ResultListener): ResultInfo {
        Log.d(TAG, "Use fake refreshToken")
        return LolaErrorSettingPreference.getInstance(BaseApplication.getInstance()).run {
            val syncErrorCode = getPreferenceString("test.refresh.auth.sync")
            // A missing async key defaults to "SUCCESS".
            mAsyncResult = getPreferenceString("test.refresh.auth.async").takeIf { it != null } ?: "SUCCESS"

            // Read before the sync checks; it is the value loadByName last stored.
            val storeUuid = this.fakeIdToken
            if ("IllegalStateException(1000)" == syncErrorCode) {
                throw IllegalStateException("Throw fake IllegalStateException")
            }

            if ("LOLA_RESULT_NO_ERROR(0)" == syncErrorCode) {
                // Trace from a zero counter: calls one and two raise it to 1 and 2 and deliver
                // code 53; call three reaches 3, switches to SUCCESS and resets it to 0.
                if (mAsyncResult == "LOLA_ERR_CONNECTION(53) (Success after 2 failed)") {
                    if (++failureCount == 3) {
                        mAsyncResult = "SUCCESS"
                        failureCount = 0
                    }
                } else if (mAsyncResult == "LOLA_ERR_CONNECTION(53)") {
                    // This script always delivers code 53; the counter only cycles 1, 2, 3 and
                    // back to 0 on the fourth call.
                    failureCount++
                    if (failureCount == 4) {
                        failureCount = 0
                    }
                }

                if (mAsyncResult == "SUCCESS") {
                    val mainHandler = Handler(Looper.getMainLooper())
                    mainHandler.postDelayed(
                        { deliverRefreshedToken(callback, storeUuid) },
                        500
                    )
                } else {
                    val mainHandler = Handler(Looper.getMainLooper())
                    mainHandler.postDelayed(
                        { this@VelroVoAuth.deliverAsyncResult(callback, this@VelroVoAuth.mAsyncResult) },
                        500
                    )
                }
            }

            ErrorMapper.toAuthResult(syncErrorCode)
        }
    }

    override fun loadForActivity(
        activity: Activity,
        optionParam: RequestConfig?,
        callback: Callback
    ): ResultInfo {
        Log.d(TAG, "Use fake requestAuthentication")
        return LolaErrorSettingPreference.getInstance(BaseApplication.getInstance()).run {
            val syncErrorCode = getPreferenceString("test.request.auth.sync")
            // Saved for ActivityWatcher and for the posts below, which may run after this method
            // returns.
            mCallback = callback

            mAsyncResult = getPreferenceString("test.request.auth.async").takeIf { it != null } ?: "SUCCESS"

            // Unregistering first keeps a single registration across repeated calls; this runs
            // before the sync checks, so even a throwing call leaves the watcher registered.
            activity.getApplication().unregisterActivityLifecycleCallbacks(activityWatcher)
            activity.getApplication().registerActivityLifecycleCallbacks(activityWatcher)

            if ("IllegalStateException(1000)" == syncErrorCode) {
                throw IllegalStateException("Throw fake IllegalStateException")
            }

            if ("LOLA_RESULT_NO_ERROR(0)" == syncErrorCode) {
                if (mAsyncResult == "LOLA_ERR_CONNECTION(53) (Success after 2 failed)") { // fails twice, then succeeds
                    // Trace from zero: call one raises the counter to 1 and still launches the
                    // blank activity, whose destruction delivers code 53; call two skips it,
                    // raises the counter to 2 and posts 53 directly; call three skips it, switches
                    // to SUCCESS and resets to 0.
                    if (failureCount == 0) {
                        failureCount++
                    } else {
                        needsBlankActivity = false
                        if (failureCount == 2) {
                            mAsyncResult = "SUCCESS"
                            failureCount = 0
                        } else {
                            failureCount++
                        }
                    }
                } else if (mAsyncResult == "LOLA_ERR_CONNECTION(53)") { // keeps failing; the counter wraps after four attempts
                    // The first call of a cycle (counter 0) keeps the blank-activity path; the
                    // next three post code 53 directly, then the wrap at 4 brings the blank
                    // activity back.
                    if (failureCount != 0) {
                        needsBlankActivity = false
                    }
                    failureCount++
                    if (failureCount == 4) {
                        failureCount = 0
                    }
                }

                // Without a connection script the flag stays true, so every no-error call takes
                // this path.
                if (needsBlankActivity) {
                    val intent = Intent(activity, LolaBlankActivity::class.java)
                    // SINGLE_TOP reuses a LolaBlankActivity already on top of the task instead of
                    // stacking another.
                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    activity.startActivity(intent)
                } else {
                    if (mAsyncResult == "SUCCESS") {
                        val mainHandler = Handler(Looper.getMainLooper())
                        mainHandler.postDelayed({ mCallback.onUriReceived(Uri.EMPTY) }, 500)
                        // Unregistered only on success; after an error the watcher stays
                        // registered until a later call re-registers it.
                        activity.getApplication().unregisterActivityLifecycleCallbacks(activityWatcher)
                    } else {
                        val mainHandler = Handler(Looper.getMainLooper())
                        mainHandler.postDelayed({ mCallback.onResult(ErrorMapper.toAuthResult(mAsyncResult)) }, 500)
                    }

                    // Restores the default so the next call starts on the blank-activity path
                    // unless a counter check clears it again.
                    needsBlankActivity = true
                }
            }

            ErrorMapper.toAuthResult(syncErrorCode)
        }
    }

    /**
     * Accepts a null code, which maps to 0; deliverAsyncResult below does the same for a non-null
     * string.
     */
    private fun deliverError(callback: ResultListener, errorCode: String?) {
        callback.onResult(ErrorMapper.toAuthResult(errorCode))
    }

    private fun deliverAsyncResult(callback: ResultListener, errorCode: String) {
        callback.onResult(ErrorMapper.toAuthResult(errorCode))
    }

    override fun loadByName(data: String): ResultInfo {
        Log.d(TAG, "Use fake storeSecureString")
        return LolaErrorSettingPreference.getInstance(BaseApplication.getInstance()).run {
            // Only a no-error result stores data; any other non-throwing code keeps the previous
            // token.
            val syncErrorCode = getPreferenceString("test.store.secure.string")

            if ("IllegalStateException(1000)" == syncErrorCode) {
                throw IllegalStateException("Throw fake IllegalStateException")
            }

            if ("LOLA_RESULT_NO_ERROR(0)" == syncErrorCode) {
                fakeIdToken = data
            }

            ErrorMapper.toAuthResult(syncErrorCode)
        }
    }

    override fun getLocator(): ResourceRecord? {
            return LolaErrorSettingPreference.getInstance(BaseApplication.getInstance()).run {
                // Null until loadByName has stored a token; the paired result is always code 0.
                val storeUuid: String? = this.fakeIdToken

                ResourceRecord(
                    storeUuid,
                    ErrorMapper.toAuthResult("LOLA_RESULT_NO_ERROR(0)")
                )
            }
        }

    /**
     * Registered by loadForActivity; only the destruction of LolaBlankActivity does anything,
     * delivering the outcome of the call that launched it 500 ms later.
     */
    inner class ActivityWatcher : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {
            if (activity is LolaBlankActivity) {
                // Mirrors the direct-post branch of loadForActivity: success ends the watch, while
                // an error leaves the watcher registered for later blank activities.
                if (mAsyncResult == "SUCCESS") {
                    val mainHandler = Handler(Looper.getMainLooper())
                    mainHandler.postDelayed({ mCallback.onUriReceived(Uri.EMPTY) }, 500)
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this)
                } else {
                    val mainHandler = Handler(Looper.getMainLooper())
                    mainHandler.postDelayed({ mCallback.onResult(ErrorMapper.toAuthResult(mAsyncResult)) }, 500)
                }
            }
        }
    }
}
