/*
 * Listens for the broadcast sent when a home-screen shortcut has been added and confirms it to the
 * user with a long toast; any other action is ignored.
 */
package com.pelsavio.tmmssuite.consumer.billingsecurity.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

public class EvrivoShortcutReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.pelsavio.evrivo.intent.action.SHORTCUT_ADDED".equals(intent.getAction())) {
            Toast.makeText(context, R.string.create_shortcut_success, Toast.LENGTH_LONG).show();
        }
    }
}
