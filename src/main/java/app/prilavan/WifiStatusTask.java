/*
 * Reads the Wi-Fi state, SSID, internet availability and Wi-Fi connection through NetworkUtils
 * into a WifiResult, then posts it to a Handler as message 101. init must run first to supply the
 * context and handler.
 */
package app.prilavan;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelsavio.billingsecurity.common.NetworkUtils;

import app.util2.LogTag;

public class WifiStatusTask<T> {
    public static final String TAG = LogTag.buildTag(WifiStatusTask.class);
    protected Handler handler;
    protected Context context;
    protected boolean done = false;

    public WifiStatusTask() {
    }

    /**
     * data is ignored; only the context and handler are kept.
     */
    public void init(Context context, Handler handler, T data) {
        this.context = context;
        this.handler = handler;
    }

    public void checkWifiInfo() {
        // Without init, the check returns without sending anything.
        if (context == null) {
            return;
        } else {
            Log.d(TAG, "Check current wifi info");
            WifiResult result = new WifiResult();
            result.wifiResult = NetworkUtils.getWifiState(context);
            result.wifiName = NetworkUtils.getWifiSsid(context);
            result.connected = NetworkUtils.isInternetAvailable(context);
            result.wifi = NetworkUtils.isWifiConnected(context);
            sendResult(result);
        }
    }

    public void sendResult(CheckResult result) {
        // Skipped when done is set, the result is null or no handler was given.
        if ((!this.done) && result != null && handler != null) {
            Message msg = new Message();
            msg.what = 101;
            Bundle bundle = new Bundle();
            WifiResult wifiResult = (WifiResult) result;
            bundle.putBoolean("key_isConnected", wifiResult.connected);
            bundle.putBoolean("key_isWiFi", wifiResult.wifi);
            bundle.putInt("key_wifiResult", wifiResult.wifiResult);
            // checkWifiInfo never sets packageName, so this key carries null for its results.
            bundle.putString("key_pkgName", wifiResult.packageName);
            bundle.putString("key_WirelessName", wifiResult.wifiName);
            msg.setData(bundle);
            this.handler.sendMessage(msg);
        }
    }
}
