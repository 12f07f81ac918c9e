/*
 * Gives the OIDC activities finishTask, which calls finishAndRemoveTask to finish the activity and
 * drop its task from the recents list.
 */
package com.lanretix.android.lola.client.oidc;

import androidx.appcompat.app.AppCompatActivity;

import logging.LogUtil2;

public class BaseActivity extends AppCompatActivity {

    protected void finishTask(){
        LogUtil2.logEntry("");
        LogUtil2.logInfo(">= LOLLIPOP");
        finishAndRemoveTask();
        LogUtil2.logExit("");
    }
}
