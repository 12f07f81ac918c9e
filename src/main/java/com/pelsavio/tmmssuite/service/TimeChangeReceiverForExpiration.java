/*
 * Reacts to system date and time changes. On either change, if the EULA is accepted and
 * LicenseManager.isLicenseActive reports true, it disables the threat scan modules and clears the
 * ongoing, accessibility and SmartPass notifications. It also refreshes the disabled-features
 * status and shows the expired notification. On a date change it also checks whether a pattern
 * update has been running a day or longer and reports it to FireBaseTracker on a separate thread.
 */
package com.pelsavio.tmmssuite.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.tracker.FireBaseTracker;
import com.pelsavio.tmmssuite.util.DisabledFeaturesNotificationVisibility;
import com.pelsavio.tmmssuite.util.ExpiredNotification;
import com.pelsavio.tmmssuite.util.ServiceNotification4Accessibility;
import com.pelsavio.tmmssuite.util.ServiceNotification4Ongoing;

import app.util2.LogTag;
import app.util2.NotificationCanceller;
import app.util2.SmartPassNotifier;
import app.update.pattern.PatternUpdater;
import scan.task.MarsEngineManager;
import update.UpdateManager;

public class TimeChangeReceiverForExpiration extends BroadcastReceiver{

static final String LOG_TAG = LogTag.buildTag(TimeChangeReceiverForExpiration.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if (action.equals(Intent.ACTION_DATE_CHANGED) || 
			action.equals(Intent.ACTION_TIME_CHANGED)) {
				LicensePreferences preferences = LicensePreferences.getInstance(context);
				if (preferences.isEulaAccepted()) {
					if(LicenseManager.isLicenseActive(context)) {
						LicenseManager.disableThreatScanModules(context);
						
						ServiceNotification4Ongoing.clearOngoingNotification(context);
						
						NotificationCanceller.cancelNotification(context);
						
						ServiceNotification4Accessibility.clearNotification(context);
						
						DisabledFeaturesNotificationVisibility.getInstance(context).updateStatus();
						
						SmartPassNotifier.cancelSmartPassNotification(context);
						
						ExpiredNotification.showExpiredNotification(context, 0);
					}
				}
		}
		
		// Track long running updates
		if (action.equals(Intent.ACTION_DATE_CHANGED)) {
			// Runs for DATE_CHANGED only, whether or not the license branch ran.
			trackUsage(context);
		}
		
	}
	
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, well within int range.
	 */
	private final int intervalMillis = 24 * 60 * 60 * 1000;
	
	/**
	 * Does nothing unless UpdateManager reports an update in progress and PatternUpdater's elapsed
	 * time is at least one day. For example, 90,000,000 ms elapsed passes, while 80,000,000 does
	 * not.
	 */
	private void trackUsage(final Context context) {
		if (UpdateManager.isUpdating()) {
			long elapsed = PatternUpdater.getInstance().getElapsedTime();
			if (elapsed >= intervalMillis) {
				// The state reads and the tracker call run off the receiver's thread, using the
				// elapsed value captured by this check.
				Thread thread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						// Get Update State and Engine State
						String updateState = PatternUpdater.getInstance().getStateText();
						String engineState = String.valueOf(MarsEngineManager.getEngine().getEngineStatus());
						String pattenVersion = MarsEngineManager.getEngine().getPatternVersion();
						
						FireBaseTracker.getInstance(context).logLongUpdate(elapsed, updateState, engineState, pattenVersion);
					}
				});
		
				// Setup exception handler to prevent from crash.
				thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
					@Override
					public void uncaughtException(Thread thread, Throwable ex) {
						ex.printStackTrace();
					}
				});
				thread.start();
			}
		}
	}

}
