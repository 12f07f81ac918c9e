/*
 * Listens for Wi-Fi networks and starts a pattern update when one becomes available, an update is
 * due and the update timing setting equals 1. registerWifiCallback and unregisterWifiCallback work
 * as a pair on one instance. A class-wide lock makes each check-and-change of the callback atomic,
 * and a repeated call to either is only logged.
 */
package update;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import com.pelsavio.tmmssuite.alarmcheck.AlarmBroadcastReceiver;
import com.pelsavio.tmmssuite.antimalware.update.UpdatePatternService;

import app.prefs2.AppPrefs;
import app.util2.LogTag;

/**
 * 使用wifi触发更新pattern
 */
public class WifiUpdateTrigger {
    private final static String tag = LogTag.buildTag(WifiUpdateTrigger.class);
    /**
     * The lock is static, so it serialises registration across all instances, though each instance
     * keeps its own callback.
     */
    private final static Object lock = new Object();

    private final Context context;
    private WifiCallback wifiCallback;
    private ConnectivityManager connectivityManager;

    public WifiUpdateTrigger(Context context) {
        this.context = context;
    }

    static String getTag() {
        return tag;
    }

    public void registerWifiCallback() {
        synchronized (lock) {
            // Fetched on every register call, even when a callback already exists.
            // unregisterWifiCallback relies on the value set by the register call that created the
            // callback.
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest networkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();
            if (wifiCallback == null) {
                wifiCallback = new WifiCallback(context);
                connectivityManager.registerNetworkCallback(networkRequest, wifiCallback);
                Log.d(tag, "Register WiFi callback!");
            } else {
                Log.d(tag, "No need to register WiFi callback");
            }
        }
    }

    public void unregisterWifiCallback() {
        synchronized (lock) {
            if (wifiCallback != null) {
                connectivityManager.unregisterNetworkCallback(wifiCallback);
                wifiCallback = null;
                Log.d(tag, "Unregister WiFi callback!");
            } else {
                Log.d(tag, "Don't need to unregister WiFi callback!");
            }
        }
    }

    private class WifiCallback extends ConnectivityManager.NetworkCallback {
        Context context;

        private WifiCallback(Context context) {
            super();
            this.context = context;
        }

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            Log.d(getTag(), "Connected Wi-Fi");

            // Runs each time the system reports a Wi-Fi network available, so the check repeats on
            // every new Wi-Fi connection.
            if (UpdatePatternService.shouldUpdatePattern(context) &&
                    AppPrefs.getInstance(context).getUpdateTiming() == 1) {
                    Log.d(getTag(), "Start update from connected Wi-Fi");
                    // The update itself is handed to AlarmBroadcastReceiver.
                    AlarmBroadcastReceiver.startPatternUpdate(context);
            }
        }
    }
}
