/*
 * Test hook that, when debug flags are enabled, stores a Wi-Fi simulator toggle and state from a
 * broadcast into LicensePreferences. NetworkUtils.getWifiState then returns the simulated code
 * instead of running real checks.
 */
package com.pelsavio.billingsecurity.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import app.util2.DebugFlags
import app.util2.LogTag
import com.pelsavio.tmmssuite.service.LicensePreferences

class TestWifiStateReceiver : BroadcastReceiver() {
    companion object {
        private val TAG = LogTag.buildTag(TestWifiStateReceiver::class.java)
    }

    override fun onReceive(context: Context, intent: Intent) {

        // Without debug flags enabled, every broadcast is ignored.
        if(!DebugFlags.isEnabled()){
            return
        }

        val action = intent.action
        Log.d(TAG, "Received action $action")

        if (!TextUtils.isEmpty(action)) {
            when (action) {
                "com.pelsavio.tmms.test.wifi.state" -> {
                    val licensePrefs = LicensePreferences.getInstance(context)

                    val bWifiSimulatorToggle = intent.getBooleanExtra("wifi_simulator_toggle", false)
                    Log.d(TAG, "bWifiSimulatorToggle: $bWifiSimulatorToggle")

                    licensePrefs.isBetaWifiSimulatorToggle = bWifiSimulatorToggle

                    // The state is written only when the toggle is on, so turning it off keeps the
                    // last stored state. A missing extra is stored as the text "null". The value
                    // is expected in the colon-separated form that getSimulatedWifiState parses.
                    if (bWifiSimulatorToggle) {
                        val sWifiSimulatorState = intent.getStringExtra("wifi_simulator_state").toString()
                        Log.d(TAG, "sWifiSimulatorState: $sWifiSimulatorState")

                        licensePrefs.testWifiSimulatorState = sWifiSimulatorState
                    }
                }
            }
        }
    }
}
