package com.pelsavio.tmmssuite.alarmcheck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.pelsavio.tmmssuite.antimalware.update.UpdatePatternService;
import com.pelsavio.tmmssuite.background.work.UpdatePatternWork;
import com.pelsavio.tmmssuite.featurecontrol.FeatureController;
import com.pelsavio.tmmssuite.util.ServiceNotification4EULA;

import alarm.ConnectivityNotifier;
import app.util2.LogTag;

/**
 * Receives the application's own alarms: the EULA reminder an hour after the first start
 * ("com.pelsavio.tmmssuite.EULA_NOTIFICATION") and the scheduled pattern update
 * ("com.pelsavio.tmmssuite.UPDATE_CHECK").
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = LogTag.buildTag(AlarmBroadcastReceiver.class);

    public static final String ACTION_EULA_NOTIFICATION = "com.pelsavio.tmmssuite.EULA_NOTIFICATION";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "onReceive " + action);
        if (ACTION_EULA_NOTIFICATION.equals(action)) {
            // show() posts nothing once the EULA is accepted.
            ServiceNotification4EULA.show(context, ServiceNotification4EULA.NOTIFICATION_TYPE.DEFAULT);
        } else if (ConnectivityNotifier.ACTION_UPDATE_CHECK.equals(action)) {
            if (FeatureController.isFeatureEnabled(context, FeatureController.Feature.THREAT_SCAN)) {
                startPatternUpdate(context);
            }
            if (ConnectivityNotifier.shouldSetAlarm(context)) {
                ConnectivityNotifier.setAlarm(context, false);
            }
        }
    }

    /**
     * Starts a pattern update the way the platform allows: as a work from Android 12 on, as a
     * foreground service from Android 8 on, as a plain service before.
     */
    public static void startPatternUpdate(Context context) {
        Log.d(TAG, "Start pattern update");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            UpdatePatternWork.scheduleUpdate(context);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, UpdatePatternService.class));
        } else {
            context.startService(new Intent(context, UpdatePatternService.class));
        }
    }
}
