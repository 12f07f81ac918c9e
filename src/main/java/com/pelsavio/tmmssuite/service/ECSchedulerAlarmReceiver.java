/*
 * Forwards the four license and free-trial alarm actions to ECScheduler as queued work,
 * retargeting each intent to that class. Intents that AlarmBroadcastWork recognises as its own
 * alarm intents are dropped, and so is any other action.
 */
package com.pelsavio.tmmssuite.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelsavio.tmmssuite.background.work.AlarmBroadcastWork;

import app.util2.LogTag;

public class ECSchedulerAlarmReceiver extends BroadcastReceiver {
    static final String TAG = LogTag.buildTag(ECSchedulerAlarmReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive " + intent.getAction());
        if (AlarmBroadcastWork.isAlarmIntent(intent)) {
            Log.d(TAG, "Ignore broadcast from old exact alarm");
            return;
        }
        if ("tmms.check.license.alarm.came".equals(intent.getAction()) || "tmms.do.retry.check.license".equals(intent.getAction()) || "tmms.check.free.trial.deactivate.alarm.came".equals(intent.getAction()) || "tmms.check.free.trial.daily.alarm.came".equals(intent.getAction())) {
            // setClass keeps the action, so ECScheduler.handleIntent dispatches on the same
            // string.
            intent.setClass(context.getApplicationContext(), ECScheduler.class);
            ECScheduler.enqueueWork(context.getApplicationContext(), intent);
        }
    }
}
