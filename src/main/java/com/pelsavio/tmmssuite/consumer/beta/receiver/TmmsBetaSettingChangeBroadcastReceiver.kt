/*
 * Handles two broadcast actions, and only when debug features are enabled. One action sets the
 * watchdog state and a mocked accessibility state from optional boolean extras. The other shows
 * the accessibility notification without forcing it. Extras are first read into nullable locals,
 * so an absent key leaves the matching setting untouched instead of defaulting it to false.
 */
package com.pelsavio.tmmssuite.consumer.beta.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.util2.DebugFlags
import app.util2.LogTag
import com.pelsavio.tmmssuite.wtp.browseroper.WTPService
import com.pelsavio.tmmssuite.wtp.browseroper.accessibility.BrowserAccessibility
import app.notify.AccessibilityNotifier
import control.WatchdogController

/**
 * The broadcast receiver for tmms beta setting change.
 */
class TmmsBetaSettingChangeBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Beta settings are ignored unless debug features are enabled.
        if (!DebugFlags.isDebugEnabled()) {
            return
        }

        val action = intent.action

        Log.d(TAG, "Receive action : $action")

        // Null means the extra was absent. containsKey is checked first because Bundle.getBoolean
        // returns false for a missing key, which would be indistinguishable from an explicit
        // false.
        var watchdogState: Boolean? = null
        var a11yState: Boolean? = null

        intent.extras?.run {
            if (containsKey(EXTRA_WATCHDOG_STATE)) {
                watchdogState = getBoolean(EXTRA_WATCHDOG_STATE)
            }
            if (containsKey(EXTRA_A11Y_MOCK_STATE)) {
                a11yState = getBoolean(EXTRA_A11Y_MOCK_STATE)
            }
        }

        // Any other action, including a null one, does nothing once the extras have been read.
        if (action == ACTION_TMMS_CHANGE_BETA_SETTINGS) {
            watchdogState?.let {
                Log.d(TAG, "Change Watchdog state to $it")
                // Applied independently of the accessibility extra, so a broadcast may change
                // either setting, both or neither.
                WatchdogController.setWatchdogState(it, context)
            }

            a11yState?.let {
                Log.d(TAG, "Change A11y state to $it")
                BrowserAccessibility.setServiceActive(it)
                // Flag whether the real service state differs from the mocked one.
                val isShowNotification = (WTPService.isServiceEnabled(context) != it)
                // Forced only when the mocked value disagrees with the real enabled state. For
                // example, a mock of true while the service is disabled gives force true, and a
                // mock of true while it is enabled gives force false.
                AccessibilityNotifier.showAccessibilityNotification(
                    context = context,
                    force = isShowNotification,
                )
            }
        } else if (action == ACTION_SHOW_A11Y_NOTIFICATION) {
            // Show the accessibility notification.
            AccessibilityNotifier.showAccessibilityNotification(
                context = context,
                force = false,
            )
        }
    }

    companion object {
        /**
         * Actions and keys are compared by plain string equality, so a broadcast must use these
         * exact values.
         */
        private const val EXTRA_WATCHDOG_STATE = "watchdog.state"
        private const val EXTRA_A11Y_MOCK_STATE = "a11y.mock.state"
        private const val ACTION_TMMS_CHANGE_BETA_SETTINGS = "com.pelsavio.tmms.change.beta.settings"
        private const val ACTION_SHOW_A11Y_NOTIFICATION = "com.pelsavio.tmmssuite.ShowAccessibilityNotification"
        private val TAG = LogTag.buildTag(TmmsBetaSettingChangeBroadcastReceiver::class.java)
    }
}
