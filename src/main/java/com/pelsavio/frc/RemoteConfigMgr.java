package com.pelsavio.frc;

import android.os.Handler;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.pelsavio.tmmssuite.core.app.BaseApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import localconfig.LocalConfigStore;

/**
 * The app's remote settings: feature switches the service side can change, fetched through Firebase
 * Remote Config. Until a fetch brings a value, the defaults below apply (each one what the feature
 * does when nothing says otherwise); a failed fetch keeps the values in force. With local values
 * switched on (the debug viewer), a value set there wins.
 */
public class RemoteConfigMgr {

    /** A screen that waits for a fetch (the welcome screen shows a progress dialog meanwhile). */
    public interface FetchCallback {
        void onFetchFinished(boolean fetchSucceed);

        boolean isFetchInProgress();
    }

    /** The config viewer, which refreshes its list after a fetch. */
    public interface ConfigFetchListener {
        void onFetchFinished(boolean success);

        boolean isRefreshEnabled();
    }

    public static final String KEY_REALTIME_SCAN = "realtime_scan_enabled";
    public static final String KEY_IGNORE_BATTERY_OPTIMIZATION = "ignore_battery_optimization_enabled";
    public static final String KEY_REMOVE_OLD_VB = "remove_old_vb_enabled";
    public static final String KEY_GUIDE_NEW_VB = "guide_new_vb_enabled";
    public static final String KEY_AU_WIFI_DNS_IPS = "au_wifi_dns_ips";

    private static final String TAG = "RemoteConfigMgr";

    private static final Map<String, String> DEFAULTS = new LinkedHashMap<>();

    static {
        DEFAULTS.put(KEY_REALTIME_SCAN, "true");
        DEFAULTS.put(KEY_IGNORE_BATTERY_OPTIMIZATION, "true");
        // The old package is asked to be updated, not removed, unless the service says so.
        DEFAULTS.put(KEY_REMOVE_OLD_VB, "false");
        DEFAULTS.put(KEY_GUIDE_NEW_VB, "false");
        // Comma-separated DNS server addresses of au Wi-Fi; none known on the device.
        DEFAULTS.put(KEY_AU_WIFI_DNS_IPS, "");
    }

    private static RemoteConfigMgr instance;

    private final FirebaseRemoteConfig remoteConfig;

    private RemoteConfigMgr() {
        // The manifest's FirebaseInitProvider starts Firebase before the app; this returns that app.
        FirebaseApp.initializeApp(BaseApplication.getInstance().getApplicationContext());
        remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaultsAsync(new HashMap<String, Object>(DEFAULTS));
    }

    public static synchronized RemoteConfigMgr getInstance() {
        if (instance == null) {
            instance = new RemoteConfigMgr();
        }
        return instance;
    }

    /** Puts the last fetched values in force, if a fetch brought any. */
    public void loadConfigs() {
        remoteConfig.activate();
    }

    public void prepare() {
        loadConfigs();
    }

    /**
     * Fetches the values and puts them in force; false when the fetch failed (the values in force
     * stay). Not on the main thread.
     */
    public boolean fetch() {
        try {
            Tasks.await(remoteConfig.fetch(0));
            Tasks.await(remoteConfig.activate());
            return true;
        } catch (ExecutionException | InterruptedException e) {
            Log.w(TAG, "Remote config fetch failed: " + e.getCause());
            return false;
        }
    }

    /** Fetches in the background and tells the waiting screen on the handler's thread. */
    public void fetch(final FetchCallback callback, final Handler handler) {
        new Thread(() -> {
            boolean fetched = fetch();
            handler.post(() -> {
                if (callback.isFetchInProgress()) {
                    callback.onFetchFinished(fetched);
                }
            });
        }, "RemoteConfigFetch").start();
    }

    public void fetchAll(final ConfigFetchListener listener, final Handler handler) {
        new Thread(() -> {
            boolean fetched = fetch();
            handler.post(() -> {
                if (listener.isRefreshEnabled()) {
                    listener.onFetchFinished(fetched);
                }
            });
        }, "RemoteConfigFetchAll").start();
    }

    public List<String> getConfigKeys() {
        return new ArrayList<>(DEFAULTS.keySet());
    }

    public String getConfigValue(String key) {
        LocalConfigStore local = new LocalConfigStore();
        if (local.isLocalValueEnabled()) {
            String value = local.getLocalValue(key);
            if (!value.isEmpty()) {
                return value;
            }
        }
        return remoteConfig.getString(key);
    }

    private boolean getFlag(String key) {
        return Boolean.parseBoolean(getConfigValue(key));
    }

    public boolean isRealtimeScanEnabled() {
        return getFlag(KEY_REALTIME_SCAN);
    }

    public boolean isIgnoreBatteryOptimizationEnabled() {
        return getFlag(KEY_IGNORE_BATTERY_OPTIMIZATION);
    }

    public boolean isRemoveOldVbEnabled() {
        return getFlag(KEY_REMOVE_OLD_VB);
    }

    public boolean isGuideNewVbEnabled() {
        return getFlag(KEY_GUIDE_NEW_VB);
    }

    public String getAuWifiDnsIps() {
        return getConfigValue(KEY_AU_WIFI_DNS_IPS);
    }
}
