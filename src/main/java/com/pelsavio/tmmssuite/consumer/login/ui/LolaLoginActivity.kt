/*
 * Shows the login screen through Compose and drives it by LiveData fields that the screen
 * observes. Sign-in runs from onClose to requestAuthByLola, which sets the loading flag and
 * launches LolaManager.startRequestAuth in the lifecycle scope, passing this activity as the
 * callback. LolaManager then calls one of two callbacks. onFailure clears loading, posts an error
 * text tagged with the API code ordinal and the result code, and flags a lock timeout. onSuccess
 * opens the main entry with dialog extras copied over, then finishes this activity. Both callbacks
 * return early if the activity is finishing or destroyed.
 */
package com.pelsavio.tmmssuite.consumer.login.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import app.util2.ActivityHelper
import app.util2.DebugFlags
import app.util2.LogTag
import app.util2.UiUtils
import com.pelsavio.fcm.PushIntents
import com.pelsavio.tmmssuite.consumer.main.ui.TmmsSuiteComMainEntry
import com.pelsavio.tmmssuite.license.LolaManager
import com.pelsavio.tmmssuite.oemkddi.jp.R
import com.pelsavio.tmmssuite.service.LicensePreferences
import image.ImageLoaderFacade
import kotlinx.coroutines.launch

class LolaLoginActivity : ComponentActivity(), LolaSupportCallbacks, LolaManager.Callback {

    private val loading = MutableLiveData(false)

    /**
     * Kept alongside errorMessageData so that getLogToken can return the last error synchronously.
     * It stays empty until the first failure.
     */
    private var lastErrorMessage = ""
    private val errorMessageData = MutableLiveData("")
    private val showProgress = MutableLiveData(false)
    /**
     * Captured once when the activity is constructed. The debug flag is not read again afterwards.
     */
    private val featureEnabled = MutableLiveData(DebugFlags.isDebugEnabled())
    private val versionUpdated = MutableLiveData(false)
    private val authLocked = MutableLiveData(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        versionUpdated.value = UiUtils.shouldShowLicenseTransition(applicationContext)
        Log.d(TAG, "onCreate(), versionUpdated: ${versionUpdated.value}")
        ActivityHelper.setup(this)
        setContent {
            LolaLoginScreen(
                activity = this,
                context = this,
                imageBtnDrawable = LolaManager.loadLoginLogo(this),
                versionUpdated = versionUpdated,
                loadingState = loading,
                lolaError = errorMessageData,
                showSupportButtonData = showProgress,
                mustRestartOnError = authLocked,
                showVelroVoConfig = featureEnabled
            )
        }
    }

    override fun onNewIntent(intent: Intent?) {
        Log.d(TAG, "onNewIntent()")
        super.onNewIntent(intent)
        // Recreating runs onCreate on a fresh instance, which recomputes versionUpdated and resets
        // every LiveData field to its initial value.
        recreate()
    }

    fun clearErrorMessage() {
        errorMessageData.postValue("")
    }

    fun markVersionUpdateSeen() {
        versionUpdated.postValue(false)
        // Besides hiding the prompt, this persists that the user confirmed the license transition.
        LicensePreferences.getInstance(this).setUserConfirmedLicenseTransition(true)
    }

    fun setShowProgress(show: Boolean) {
        showProgress.postValue(show)
    }

    /**
     * The sign-in button of the screen.
     */
    override fun onClose() {
        requestAuthByLola()
    }

    fun requestAuthByLola() {
        Log.d(TAG, "requestAuthByLola()")
        // Set through value rather than postValue, so this method must be called on the main
        // thread. The callbacks later clear the flag with postValue.
        loading.value = true

        lifecycleScope.launch {
            LolaManager.startRequestAuth(this@LolaLoginActivity, this@LolaLoginActivity)
        }
        Log.d(TAG, "requestAuthByLola() out")
    }

    override fun onFailure(failedApiCode: LolaManager.LolaApiCode, result: ImageLoaderFacade.ResultInfo) {
        Log.d(TAG, "Lola API error: ${result.getCode()}/${result.getMessage()}")

        if (isFinishing || isDestroyed) {
            Log.d(TAG, "UI is finishing, return")
            return
        }

        loading.postValue(false)

        // Falls back to the generic string only when the result message is empty.
        var errorMessage = if (result.getMessage().isNotEmpty()) {
            result.getMessage()
        } else getString(R.string.lola_login_error_generic_auth_error)

        // For example, ordinal 2 and code 401 append " (2/401)" to the message.
        errorMessage += " (${failedApiCode.ordinal}/${result.getCode()})"
        errorMessageData.postValue(errorMessage)
        lastErrorMessage = errorMessage

        // A lock timeout is detected by equality with LolaManager.lockTimeoutResult, and only for
        // the authentication API. Every other failure resets authLocked to false.
        if (failedApiCode == LolaManager.LolaApiCode.API_REQUEST_AUTHENTICATION &&
            result == LolaManager.lockTimeoutResult
        ) {
            Log.d(TAG, "authentication lock timeout")
            authLocked.postValue(true)
        } else {
            authLocked.postValue(false)
        }
    }

    override fun getLogToken(): String {
        return lastErrorMessage
    }

    override fun onSuccess() {
        Log.d(TAG, "Lola API success")

        if (isFinishing || isDestroyed) {
            Log.d(TAG, "UI is finishing, return")
            return
        }

        loading.postValue(false)
        val intent = Intent(this, TmmsSuiteComMainEntry::class.java)
        // Carries dialog extras from the intent that started this activity into the main entry
        // intent before that intent is started.
        PushIntents.copyDialogExtras(this.getIntent(), intent)

        startActivity(intent)
        finish()
    }

    companion object {
        private val TAG: String = LogTag.buildTag(LolaLoginActivity::class.java)
    }

}
