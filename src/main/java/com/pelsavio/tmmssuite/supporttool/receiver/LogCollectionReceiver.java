/*
 * Filters log-task broadcasts and forwards the accepted ones to BackendService, changing only the
 * intent's target class. Collect and cancel actions need a non-empty source extra. Send-file and
 * stop actions are always forwarded, and any other action is dropped.
 */
package com.pelsavio.tmmssuite.supporttool.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.pelsavio.tmmssuite.supporttool.service.BackendService;

import supportlog.IntentExtras;

import support.tool.StringUtil;

import app.util2.LogTag;

public class LogCollectionReceiver extends BroadcastReceiver {
	private static final String TAG = LogTag.buildTag(LogCollectionReceiver.class);

	/**
	 * Retargets the incoming intent itself instead of building a new one, so the action and all
	 * its extras reach the service.
	 */
	void startBackendService(Context cxt, Intent intent) {
		intent.setClass(cxt, BackendService.class);
		// From API 26, background starts must use startForegroundService, and the started service
		// is then expected to call startForeground promptly.
		if (Build.VERSION.SDK_INT < 26) {
			cxt.startService(intent);
		}
		else {
			cxt.startForegroundService(intent);
		}
	}

	@Override
	public void onReceive(Context cxt, Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, "receive action "+action);
		boolean launchService = false;
		if (action.equals("com.pelsavio.tmmssuite.supporttool.TMMS_LOG_COLLECT_TASK")
				|| action.equals("com.pelsavio.tmmssuite.supporttool.CANCEL_LOG_COLLECT_TASK")) {
			// collect and cancel requests are only handled when they name a source
			String source = intent.getStringExtra(IntentExtras.EXTRA_SOURCE);
			if (StringUtil.isNullOrEmpty(source)) {
				launchService = false;
			} else {
				launchService = true;
			}
		} else if (action.equals("com.pelsavio.tmmssuite.supporttool.SEND_FILE_TO_CTIS_TASK")
				|| action.equals("com.pelsavio.tmmssuite.supporttool.STOP_LOG_COLLECT_TASK")) {
			launchService = true;
		}
		// The flag stays false for unknown actions and for collect or cancel requests without a
		// source.
		if (launchService) {
			startBackendService(cxt, intent);
		}
	}
}
