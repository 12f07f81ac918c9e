package com.pelsavio.tmmssuite.alarmcheck;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.util.ExpiredNotification;
import com.pelsavio.tmmssuite.util.ServiceNotification4Ongoing;

import app.util2.LogTag;

/**
 * A repeating alarm that puts the status notification (id 30000) back when it was removed: the
 * expired one or the ongoing protection one, as the licence state says.
 */
public class CheckNotificationAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = LogTag.buildTag(CheckNotificationAlarmReceiver.class);

    public static final String ACTION_CHECK_NOTIFICATION = "com.pelsavio.tmmssuite.CHECK_NOTIFICATION";

    /**
     * Sets the check every hour, the first one an hour from now. Setting it again replaces it.
     */
    public static void schedule(Context context) {
        Intent intent = new Intent(ACTION_CHECK_NOTIFICATION);
        intent.setClass(context, CheckNotificationAlarmReceiver.class);
        PendingIntent pendIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
                AlarmManager.INTERVAL_HOUR, pendIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_CHECK_NOTIFICATION.equals(intent.getAction())) {
            return;
        }
        if (ServiceNotification4Ongoing.isOngoingShown(context)) {
            return;
        }
        Log.d(TAG, "Status notification is gone, post it again");
        if (LicenseManager.isLicenseActive(context)) {
            ExpiredNotification.showExpiredNotification(context, 0);
        } else {
            ServiceNotification4Ongoing.showOngoingNotification(context, 0);
        }
    }
}
