/*
 * Hosts the Compose support screen and runs a dialog-driven flow that collects an authentication
 * log and then shows its token. A UI request through onCollectLogRequested opens a confirmation
 * dialog. Confirming registers callbackHandler with LogCollectionCallbackReceiver, broadcasts a
 * collect request, and shows a progress dialog whose cancel button broadcasts a cancel request
 * instead. The handler later replaces that dialog with a token dialog or an error dialog. Each
 * step writes logCollectState and recomposes the screen with it, and mDisplayingDialog holds
 * whichever dialog was last built.
 */
package com.pelsavio.tmmssuite.consumer.login.ui

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import com.pelsavio.tmmssuite.consumer.TmmsSuiteConsumerApplication
import com.pelsavio.tmmssuite.oemkddi.jp.R
import com.pelsavio.tmmssuite.service.IntentComponentResolver
import com.pelsavio.tmmssuite.supporttool.receiver.LogCollectionCallbackReceiver
import constants.IntentExtras
import resources.PrefKeys
import app.util2.LogTag

/**
 * Activity class for lola support dialog
 */
class LolaSupportComposeActivity: ComponentActivity(), LolaSupportActions {

    companion object {
        private val TAG = LogTag.buildTag(LolaSupportComposeActivity::class.java)
    }

    /**
     * Every dialog builder assigns this before showing. The handler reads it, so a callback must
     * not arrive before the first dialog has been created.
     */
    private lateinit var mDisplayingDialog: AlertDialog
    /**
     * Set false in onStart and true in onStop. While it is true, a late callback finishes the
     * activity instead of showing a dialog.
     */
    private var stopped = false

    /**
     * Filled in onCreate from the "lola_error_string" extra, which is null when the extra is
     * absent.
     */
    private val lolaErrorString = MutableLiveData<String>("")

    /**
     * Starts as STOPPED. Confirming goes to COLLECTING, then straight to UPLOADING once the
     * progress dialog shows. OK or cancel returns it to STOPPED.
     */
    private var logCollectState = MutableLiveData(LogCollectStates.STOPPED)


    /**
     * Bound to the main looper, so messages from the receiver arrive on the UI thread, where
     * dialogs may be touched.
     */
    private val callbackHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(callbackMessage: Message) {
            Log.d(TAG, "handle auth log collector callback message: " + callbackMessage)

            // Once the activity is stopped, showing a dialog is skipped and the activity closes
            // instead.
            if (stopped) {
                Log.d(TAG, "UI already stopped, not show dialog")
                finish()
                return
            }

            // Removes the progress dialog before the result dialog replaces it. The isFinishing
            // check avoids dismissing during teardown.
            if (mDisplayingDialog.isShowing && !isFinishing) {
                mDisplayingDialog.dismiss()
            }

            // 36865 is the success result of the log collection callback
            if (callbackMessage.what == 36865) {
                // A success message must carry the token under this key, because the non-null
                // assertion below throws if it is missing.
                val token = callbackMessage.data.getString(
                    "CALLBACK_BUNDLE_TOKEN_KEY")
                showLogTokenDialog(token!!)
            } else {
                showAuthLogErrorDialog()
            }
        }
    }


    /**
     * This dialog cannot be cancelled, so the user must press OK, which returns the state to
     * STOPPED.
     */
    private fun showAuthLogErrorDialog() {
        mDisplayingDialog = AlertDialog.Builder(this@LolaSupportComposeActivity)
            .setTitle(R.string.collect_auth_log_error)
            .setMessage(R.string.collect_auth_log_error_desc)
            .setCancelable(false)
            .setPositiveButton(R.string.ok) { dialog, _ ->
                updateLogCollectorState(LogCollectStates.STOPPED)
                dialog.dismiss()
            }
                  .create()
        mDisplayingDialog.show()
    }

    private fun showStartCollectDialog() {
        mDisplayingDialog = AlertDialog.Builder(this@LolaSupportComposeActivity)
            .setTitle(R.string.start_collect_log)
            .setMessage(R.string.start_report_auth_log_confirm)
            .setCancelable(false)
            .setPositiveButton(R.string.start_collect_auth_log_button) { dialog, _ ->
                LogCollectionCallbackReceiver.setCallbackHandler(callbackHandler)

                // One explicit broadcast is sent per resolved component. If no component resolves,
                // nothing is sent, but the state still moves on to COLLECTING.
                for (receiverComponent in IntentComponentResolver.getComponentsForAction(
                    "com.pelsavio.tmmssuite.supporttool.TMMS_LOG_COLLECT_TASK"
                )) {
                    val logCollectRequestIntent = Intent(
                        "com.pelsavio.tmmssuite.supporttool.TMMS_LOG_COLLECT_TASK"
                    )
                    logCollectRequestIntent.component = receiverComponent
                    logCollectRequestIntent.putExtra(IntentExtras.SOURCE,
                        "AuthError"
                    )
                    sendBroadcast(logCollectRequestIntent)
                }

                // The progress dialog shown next sets UPLOADING right away, so COLLECTING lasts
                // for only one recomposition.
                updateLogCollectorState(LogCollectStates.COLLECTING)
                dialog.dismiss()
                showCollectingDialog()
            }
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }
                  .create()
        mDisplayingDialog.show()
    }

    /**
     * Shows a non-cancelable progress dialog built from send_log_dialog. Its cancel button
     * broadcasts the cancel action to each resolved component and resets the state to STOPPED.
     */
    private fun showCollectingDialog() {
        val inflater = layoutInflater
        val layout = inflater.inflate(R.layout.send_log_dialog, null)
        mDisplayingDialog = AlertDialog.Builder(this@LolaSupportComposeActivity)
            .setTitle(R.string.collecting_auth_log)
            .setCancelable(false)
            .setView(layout)
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                for (receiverComponent in IntentComponentResolver.getComponentsForAction(
                    "com.pelsavio.tmmssuite.supporttool.CANCEL_LOG_COLLECT_TASK"
                )) {
                    val logCollectRequestIntent = Intent(
                        "com.pelsavio.tmmssuite.supporttool.CANCEL_LOG_COLLECT_TASK"
                    )
                    logCollectRequestIntent.component = receiverComponent
                    logCollectRequestIntent.putExtra(IntentExtras.SOURCE,
                        "AuthError"
                    )
                    sendBroadcast(logCollectRequestIntent)
                }

                updateLogCollectorState(LogCollectStates.STOPPED)
                dialog.dismiss()
            }
                  .create()
        mDisplayingDialog.show()
        updateLogCollectorState(LogCollectStates.UPLOADING)
    }

    /**
     * The token is inserted into the show_auth_log_token format string. OK resets the state to
     * STOPPED.
     */
    private fun showLogTokenDialog(token: String) {
        mDisplayingDialog = AlertDialog.Builder(this@LolaSupportComposeActivity)
            .setTitle(R.string.finish_collect_auth_log)
            .setMessage(getString(R.string.show_auth_log_token, token))
            .setCancelable(false)
            .setPositiveButton(R.string.ok) { dialog, _ ->
                updateLogCollectorState(LogCollectStates.STOPPED)
                dialog.dismiss()
            }
                  .create()
        mDisplayingDialog.show()
    }

    /**
     * Besides updating the LiveData, this calls setContent again with the same arguments, which
     * rebuilds the screen from the new state.
     */
    private fun updateLogCollectorState(state: LogCollectStates) {
        Log.d(TAG, "updateLogCollectorState() state: " + state)

        logCollectState.value = state
        setContent {
            LolaSupport(this, this, lolaErrorString, logCollectState)
        }
    }

    /**
     * Any URL is opened with an ACTION_VIEW intent. If no activity can handle it, a short toast is
     * shown instead of crashing.
     */
    override fun openUri(url: String) {
        val uri: Uri = Uri.parse(url)
        val i= Intent(Intent.ACTION_VIEW, uri)
        try {
            Log.d(TAG, "onOpenUri() url: " + url)
            ContextCompat.startActivity(this, i, null)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
            Toast.makeText(
                this,
                R.string.toast_error_message_for_no_browser,
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra is read before the first setContent, so the screen starts with the error text
        // already set.
        lolaErrorString.value = this.intent.getStringExtra("lola_error_string")
        Log.d(TAG, "onCreate() lolaErrorString: " + lolaErrorString.value.toString())

        setContent {
            LolaSupport(this, this, lolaErrorString, logCollectState)
        }
        // Stores true under PrefKeys.LOLA_SUPPORT_SHOWN through the application dispatcher each
        // time the activity is created.
        TmmsSuiteConsumerApplication.getInstance().getDispatcher().putData(
            PrefKeys.LOLA_SUPPORT_SHOWN, true)
    }

    override fun onStart() {
        super.onStart()
        Log.d(TAG, "onStart")
        stopped = false
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop")
        stopped = true
    }

    /**
     * This is the entry point from the screen into the log collection flow.
     */
    override fun onCollectLogRequested() {
        showStartCollectDialog()
    }
}
