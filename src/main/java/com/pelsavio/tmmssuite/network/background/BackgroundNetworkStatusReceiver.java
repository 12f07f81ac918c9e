/*
 * Listens for broadcasts and, when the background data restriction setting changes, asks the
 * DisabledFeaturesNotificationVisibility instance to recompute its status; every other action is
 * only logged.
 */
package com.pelsavio.tmmssuite.network.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import app.util2.LogTag;
import com.pelsavio.tmmssuite.util.DisabledFeaturesNotificationVisibility;

/**
 * Background network status broadcast receiver.
 * Updates the disabled features notification when the background data restriction changes.
 */
public class BackgroundNetworkStatusReceiver extends BroadcastReceiver {

	private static final String TAG = LogTag.buildTag(BackgroundNetworkStatusReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive");
		// A null intent is skipped before the action check, so only the restrict-background change
		// refreshes the notification.
		if (intent != null && intent.getAction().equals(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED)) {
			Log.d(TAG, "Receive background network status change");
			DisabledFeaturesNotificationVisibility.getInstance(context).updateStatus();
		}
	}
}
