/*
 * Runs one Wi-Fi status check each time the service is started, then leaves the foreground and
 * asks not to be restarted. From Android O on, it enters the foreground both at creation and at
 * every start command, before any work. The check reports through the handler of the
 * BillingSecurityManager stored in the application dispatcher under the net-scan key.
 */
package com.pelsavio.billingsecurity.base;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import app.billing.AppScanTask;
import app.billing.BillingSecurityManager;
import app.prilavan.WifiStatusTask;
import app.util2.LogTag;
import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.util.DefaultNotification;
import resources.PrefKeys;

public class NetScanService extends Service {
    public static final String LOG_TAG = LogTag.buildTag(NetScanService.class);

    /**
     * Does nothing below Android O. Reposting with the same id 60004 replaces the one notification
     * rather than adding another.
     */
    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(60004, DefaultNotification.buildDefaultNotification(this));
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; only started calls do work.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        startForegroundNotification();

        Log.d(LOG_TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundNotification();

        Log.d(LOG_TAG, "onStartCommand");

        BillingSecurityManager bsm = BaseApplication.getInstance().getDispatcher().get(PrefKeys.NET_SCAN_KEY);
        // With no manager registered there is no handler to report to, so the service only drops
        // its foreground state.
        if (bsm == null) {
            stopForeground(true);
            return START_NOT_STICKY;
        } else {
            Log.d(LOG_TAG, "Start NetScan task");
            WifiStatusTask<Object> netScanTask = new WifiStatusTask<>();
            netScanTask.init(this, bsm.getHandler(), null);
            netScanTask.checkWifiInfo();
            Log.d(LOG_TAG, "NetScan task done");
        }

        stopForeground(true);
        return START_NOT_STICKY;
    }
}
