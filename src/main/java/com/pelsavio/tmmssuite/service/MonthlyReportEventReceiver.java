/*
 * Keeps a monthly report notification armed. A registration success or set_next action records now
 * as the last report time and asks BillingCycleCalculator for the next billing date. The init
 * action reuses the stored next time, and show_notification only displays the SmartPass
 * notification. The first two paths then save the next time and call scheduleNotification, which
 * aims an alarm back at this receiver with the show_notification action.
 */
package com.pelsavio.tmmssuite.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.pelsavio.tmmssuite.background.work.AlarmBroadcastWork;

import app.util2.BillingCycleCalculator;
import app.util2.LogTag;
import app.util2.PendingIntentFlags;
import app.util2.SmartPassNotifier;

public class MonthlyReportEventReceiver extends BroadcastReceiver {
	public static final String LOG_TAG = LogTag.buildTag(MonthlyReportEventReceiver.class);
	/**
	 * Application context saved by onReceive; scheduleNotification reads it, so it must be set
	 * before that call.
	 */
	Context context;

	void scheduleNotification(long millis) {
		Intent intent = new Intent("com.pelsavio.tmms.mr.show_notification");
		intent.setClass(this.context, MonthlyReportEventReceiver.class);

		// From Android 12 (API 31) the broadcast is handed to AlarmBroadcastWork; older versions
		// set an exact RTC wakeup alarm that also fires in idle mode.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			AlarmBroadcastWork.schedule(this.context, millis, intent);
		} else {
			// Request code 0 and the same intent match any earlier PendingIntent, so
			// FLAG_UPDATE_CURRENT and AlarmManager replace the pending alarm rather than adding a
			// second one.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, 0, intent,
					PendingIntentFlags.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));

			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, millis, pendingIntent);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		long currentTime;
		long nextReportTime;
		LicensePreferences preferences;
		BillingCycleCalculator billingCycleCalculator;

		final String action = intent.getAction();
		Log.d(LOG_TAG, "Received intent of action " + action);

		// Broadcasts that AlarmBroadcastWork.isAlarmIntent recognises are dropped before any state
		// is touched.
		if (AlarmBroadcastWork.isAlarmIntent(intent)) {
			Log.d(LOG_TAG, "Ignore broadcast from old exact alarm");
			return;
		}

		this.context = context.getApplicationContext();
		preferences = LicensePreferences.getInstance(context);
		currentTime = System.currentTimeMillis();

		if (action.equals("com.pelsavio.tmmssuite.RegistrationRobin.succ")
				|| action.equals("com.pelsavio.tmms.mr.set_next")) {
			preferences.setLastMonthlyReportTime(currentTime);

			billingCycleCalculator = new BillingCycleCalculator();
			nextReportTime = billingCycleCalculator.getNextBillingDate(
					context, currentTime);
			Log.d(LOG_TAG,
					"Set last report time (or activated time): "
							+ ECScheduler.formatTime(currentTime));
			Log.d(LOG_TAG, "Set next monthly report time: "
					+ ECScheduler.formatTime(nextReportTime));
		} else if (action.equals("com.pelsavio.tmms.mr.init")) {
			// The stored next time is kept unless it equals the sentinel below, so a restart
			// re-arms the same date instead of moving it forward.
			nextReportTime = preferences.getNextMonthlyReportTime();
			// No next report time stored yet
			if (nextReportTime == 32503647600000L) {
				preferences.setLastMonthlyReportTime(currentTime);

				billingCycleCalculator = new BillingCycleCalculator();
				nextReportTime = billingCycleCalculator.getNextBillingDate(
						context, currentTime);
				Log.d(LOG_TAG,
						"Version up case: Set last report time: "
								+ ECScheduler.formatTime(currentTime));
				Log.d(LOG_TAG, "Version up case: Set next monthly report time: "
						+ ECScheduler.formatTime(nextReportTime));
			}

			Log.d(LOG_TAG, "TMMS started, re-set next monthly report time: " + ECScheduler.formatTime(nextReportTime));
		} else if (action.equals("com.pelsavio.tmms.mr.show_notification")) {
			Log.d(LOG_TAG, "Show monthly report notification");
			SmartPassNotifier.showSmartPassNotification(context);
			return;
		} else {
			// Unrecognised actions return without writing preferences or scheduling anything.
			return;
		}

		// Reached only from the set_next or registration branch and the init branch.
		preferences.setNextMonthlyReportTime(nextReportTime);
		scheduleNotification(nextReportTime);
	}
}
