package com.pelsavio.frc;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.pelsavio.tmmssuite.core.app.BaseApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import localconfig.LocalConfigStore;

/**
 * The app's remote settings: feature switches the service side can change. No remote-config
 * service is reachable from this build, so the values are kept on the device: the last values
 * stored, else the defaults below (each one what the feature does when nothing says otherwise).
 * With local values switched on (the debug viewer), a value set there wins.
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

    private static final String PREFS_NAME = "remote_config_values";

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

    private final Map<String, String> values = new LinkedHashMap<>(DEFAULTS);
    private boolean loaded;

    private RemoteConfigMgr() {
    }

    public static synchronized RemoteConfigMgr getInstance() {
        if (instance == null) {
            instance = new RemoteConfigMgr();
        }
        return instance;
    }

    static Map<String, String> getDefaults() {
        return Collections.unmodifiableMap(DEFAULTS);
    }

    private static SharedPreferences prefs() {
        return BaseApplication.getInstance().getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Reads the stored values over the defaults. */
    public synchronized void loadConfigs() {
        SharedPreferences sp = prefs();
        for (String key : DEFAULTS.keySet()) {
            values.put(key, sp.getString(key, DEFAULTS.get(key)));
        }
        loaded = true;
    }

    public void prepare() {
        loadConfigs();
    }

    /** Brings the values up to date; on the device that is reading what is stored. */
    public void fetch() {
        loadConfigs();
    }

    /** Fetches in the background and tells the waiting screen on the handler's thread. */
    public void fetch(final FetchCallback callback, final Handler handler) {
        new Thread(() -> {
            loadConfigs();
            handler.post(() -> {
                if (callback.isFetchInProgress()) {
                    callback.onFetchFinished(true);
                }
            });
        }, "RemoteConfigFetch").start();
    }

    public void fetchAll(final ConfigFetchListener listener, final Handler handler) {
        new Thread(() -> {
            loadConfigs();
            handler.post(() -> {
                if (listener.isRefreshEnabled()) {
                    listener.onFetchFinished(true);
                }
            });
        }, "RemoteConfigFetchAll").start();
    }

    public List<String> getConfigKeys() {
        return new ArrayList<>(DEFAULTS.keySet());
    }

    public synchronized String getConfigValue(String key) {
        if (!loaded) {
            loadConfigs();
        }
        LocalConfigStore local = new LocalConfigStore();
        if (local.isLocalValueEnabled()) {
            String value = local.getLocalValue(key);
            if (!value.isEmpty()) {
                return value;
            }
        }
        String value = values.get(key);
        return value == null ? "" : value;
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
