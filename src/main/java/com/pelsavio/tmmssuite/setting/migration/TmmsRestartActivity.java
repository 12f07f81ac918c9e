/*
 * Restarts the app: the intent records the pid of the process that builds it, and the activity
 * kills that process, launches the Login screen, then kills its own process.
 */
package com.pelsavio.tmmssuite.setting.migration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.util2.LogTag;

public class TmmsRestartActivity extends Activity {
    private static final String TAG = LogTag.buildTag(TmmsRestartActivity.class);

    public static Intent createRestartIntent(Context context) {
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), TmmsRestartActivity.class.getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("extra.tmms.main.pid", android.os.Process.myPid());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate()");

        // -1 is the default when the extra is absent, which happens when the activity is started
        // without createRestartIntent.
        final int mainPid = getIntent().getIntExtra("extra.tmms.main.pid", -1);
        if (mainPid == -1) {
            Log.e(TAG, "Invalid main pid, finish");
            finish();
            return;
        }

        Log.d(TAG, "Stop main process");
        android.os.Process.killProcess(mainPid);


        Intent login = new Intent();
        login.setPackage(getPackageName());
        login.setClassName(getPackageName(), "com.pelsavio.tmmssuite.consumer.login.ui.Login");
        Log.d(TAG, "Restart main process with main UI");
        // The login launch is requested and this activity finished before its own process is
        // killed on the last line, so the request has been sent when the process dies.
        startActivity(login);
        finish();

        Log.d(TAG, "Stop restart activity");
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
