/*
 * Listens for a debug broadcast and, for the dump action, logs the state of all registered works
 * and then the alarm works together with their recorded trigger times.
 */
package com.pelsavio.tmmssuite.background.work;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import app.util2.LogTag;

/**
 * Just a simple helper designed to get work infos
 */
public class DumpWorkInfoReceiver extends BroadcastReceiver {
    static final String TAG = LogTag.buildTag(DumpWorkInfoReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "Received action " + action);
        if (TextUtils.isEmpty(action)) {
            return;
        }
        if (action.equals("com.pelsavio.tmms.dump.work")) {
            TmmsBaseWork.dumpAllWorks(context);
            AlarmBroadcastWork.dumpAllWorks(context);
        }
    }
}
