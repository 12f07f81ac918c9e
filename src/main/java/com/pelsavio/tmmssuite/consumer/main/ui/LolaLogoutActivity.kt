/*
 * Runs a logout or unsubscribe confirmation by rendering LolaLogoutScreen with a loading flag that
 * both the activity and the screen use. Confirming sets the flag, which swaps the dialog for a
 * spinner, and starts LolaManager.performLogout with this activity as its callback. Success and
 * failure both clear the stored license string, set the same result and finish. Cancelling
 * finishes with RESULT_CANCELED.
 */
package com.pelsavio.tmmssuite.consumer.main.ui

import android.app.Activity
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import app.util2.LogTag
import image.ImageLoaderFacade.ResultInfo
import com.pelsavio.tmmssuite.license.LolaManager
import com.pelsavio.tmmssuite.service.LicensePreferences
import kotlinx.coroutines.launch

class LolaLogoutActivity: ComponentActivity(), LolaManager.Callback {
    // 1000 is the logout request (default), 1001 the unsubscribe request
    private val requestedAction: Int by lazy { intent.getIntExtra("lola.logout.request", 1000) }
    /**
     * Starts false so the dialog shows first; onLogout sets it to true and the screen recomposes
     * to the spinner.
     */
    private val loadingState = MutableLiveData(false)

    companion object {
        private val TAG = LogTag.buildTag(LolaLogoutActivity::class.java)
    }

    private fun setLogoutResult() {
        // Action 1000 gives result 1 and every other value gives 2, so 1001 returns 2.
        setResult(if (requestedAction == 1000) 1 else 2)
    }

    fun onLogout() {
        Log.d(TAG, "onLogout()")
        loadingState.value = true
        // The coroutine belongs to the activity's lifecycle scope and is cancelled if the activity
        // is destroyed. The outcome arrives through onSuccess or onFailure.
        lifecycleScope.launch { LolaManager.performLogout(this@LolaLogoutActivity) }
    }

    fun onCancel() {
        Log.d(TAG, "onCancel()")
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate(), requestedAction = $requestedAction")
        super.onCreate(savedInstanceState)
        setContent {
            LolaLogoutScreen(this, this, loadingState, requestedAction)
        }
    }

    override fun onSuccess() {
        Log.e(TAG, "Logout done, clear device id")
        LicensePreferences.getInstance(this).storedString = null
        setLogoutResult()
        finish()
    }

    override fun onFailure(failedApiCode: LolaManager.LolaApiCode, result: ResultInfo) {
        Log.e(TAG, "Logout failed in ${failedApiCode.ordinal}: ${result.code}/${result.message}")
        // Failure takes the same path as success, so the caller gets the same result code either
        // way.
        LicensePreferences.getInstance(this).storedString = null
        setLogoutResult()
        finish()
    }
}
