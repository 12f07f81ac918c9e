/*
 * Clears the settings screen's log-collecting flag when the support tool's stop-collection action
 * arrives; any other action is ignored.
 */
package com.pelsavio.tmmssuite.consumer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelsavio.tmmssuite.consumer.main.ui.SettingsActivity;

import app.util2.LogTag;

public class LogCollectionStopReceiver extends BroadcastReceiver {

    private static final String logTag = LogTag.buildTag(LogCollectionStopReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.pelsavio.tmmssuite.supporttool.STOP_LOG_COLLECT_TASK")) {
            // The flag is set through a static call, so no SettingsActivity instance needs to
            // exist.
            SettingsActivity.setLogCollecting(false);
            Log.d(logTag, "Log collector stopped, turn off settings' collecting log flag");
        }
    }
}
