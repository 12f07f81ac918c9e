/*
 * A lazily created singleton that announces events away from the calling thread. One method posts
 * an app-check-finished PackageRecord on the default EventBus. The other forwards a network event
 * as a message to a started BillingSecurityManager's handler, and drops it if the manager is
 * missing, not started or has no handler. Each call starts a new thread, so separate calls keep no
 * order among themselves.
 */
package com.pelsavio.billingsecurity.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.billing.BillingSecurityManager;
import app.prilavan.PackageRecord;
import org.greenrobot.eventbus.EventBus;

public class AppCheckNotifier {
    private static AppCheckNotifier instance;

    public static AppCheckNotifier getInstance() {
        // The second check inside the class lock stops two threads racing on first use from both
        // creating an instance.
        if (instance == null) {
            synchronized (AppCheckNotifier.class) {
                if (instance == null) {
                    instance = new AppCheckNotifier();
                }
            }
        }
        return instance;
    }

    public void notifyAppCheckFinished() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new PackageRecord("action_appcheck_finish"));
            }
        }).start();
    }

    public void sendNetEvent(Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BillingSecurityManager bsm = BillingSecurityManager.getInstance(context);
                if (bsm != null && bsm.isStarted()) {
                    Handler handler = bsm.getHandler();
                    if (handler != null) {
                        // The message carries what 1 and a bundle with the net event flag and net
                        // id set; the receiving handler reads these keys.
                        Message msg = new Message();
                        msg.what = 1;
                        Bundle b = new Bundle();
                        b.putInt("key_net_event", 1);
                        b.putString("key_net_id", "");
                        msg.setData(b);
                        handler.sendMessage(msg);
                    }
                }
            }
        }).start();
    }
}
