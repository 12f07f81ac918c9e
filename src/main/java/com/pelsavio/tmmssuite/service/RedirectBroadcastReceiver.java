package com.pelsavio.tmmssuite.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import eventbus.EventBus;

public class RedirectBroadcastReceiver extends BroadcastReceiver {
    public RedirectBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        // Every non-null intent is posted unfiltered to the default EventBus as an IntentHolder.
        EventBus.getDefault().post(new IntentHolder(intent));
    }
}
