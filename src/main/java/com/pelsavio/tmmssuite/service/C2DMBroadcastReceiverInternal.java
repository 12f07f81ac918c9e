package com.pelsavio.tmmssuite.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the app's own job retry alarm ("com.pelsavio.job.retry", set by
 * NetworkJob.scheduleRetry) and hands it to NetworkCommunicationService, which runs the jobs
 * waiting for a retry.
 */
public class C2DMBroadcastReceiverInternal extends BroadcastReceiver {
    public static final String TAG = ServiceConstants.getLogTag(C2DMBroadcastReceiverInternal.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !"com.pelsavio.job.retry".equals(intent.getAction())) {
            return;
        }
        Log.d(TAG, "Retry alarm received");
        NetworkCommunicationService.enqueue(context.getApplicationContext(), new Intent("com.pelsavio.job.retry"));
    }
}
