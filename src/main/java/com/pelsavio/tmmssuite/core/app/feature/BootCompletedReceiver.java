/*
 * Handles the boot-completed broadcast: it takes the running BaseApplication's runner, reads a
 * Splitter stored in its shared data under ConfigKeys.bootCompleted, and runs the actions it
 * yields for ACTION_BOOT_COMPLETED.
 */
package com.pelsavio.tmmssuite.core.app.feature;

import app.match.ConfigKeys;
import app.match.Splitter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.core.sys.Log;

import actions.ActionRunner;

public class BootCompletedReceiver extends BroadcastReceiver {
    public BootCompletedReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.info("====== Handle Boot Completed Event Begin ======");

        BaseApplication app = BaseApplication.getInstance();
        ActionRunner dispatcher = app.getDispatcher();
        Splitter registry = dispatcher.getData(ConfigKeys.bootCompleted);
        String[] actions = registry.split("ACTION_BOOT_COMPLETED");
        // A null result means there is nothing to run; unlike the application's init path,
        // exceptions from runAll are not caught here.
        if( actions != null ) {
            dispatcher.runAll(actions);
        }

        Log.info("======= Handle Boot Completed Event End =======");
    }
}
