package localconfig;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavio.tmmssuite.core.app.BaseApplication;

/**
 * Values typed into the remote-config viewer, used instead of the remote settings while local
 * values are switched on. An empty value means none.
 */
public class LocalConfigStore {

    private static final String PREFS_NAME = "remote_config_local_values";
    private static final String KEY_ENABLED = "local_value_enabled";

    private final SharedPreferences prefs;

    public LocalConfigStore() {
        prefs = BaseApplication.getInstance().getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean isLocalValueEnabled() {
        return prefs.getBoolean(KEY_ENABLED, false);
    }

    public void setLocalValueEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    public String getLocalValue(String key) {
        return prefs.getString("value_" + key, "");
    }

    /**
     * Stores the value, or clears it when empty. A switch ("true"/"false" by default) takes only
     * "true" or "false"; false is returned for anything else and nothing is stored.
     */
    public boolean setLocalValue(String key, String value) {
        if (value == null || value.isEmpty()) {
            prefs.edit().remove("value_" + key).apply();
            return true;
        }
        String current = com.pelsavio.frc.RemoteConfigMgr.getInstance().getConfigValue(key);
        boolean isSwitch = "true".equals(current) || "false".equals(current);
        if (isSwitch && !"true".equals(value) && !"false".equals(value)) {
            return false;
        }
        prefs.edit().putString("value_" + key, value).apply();
        return true;
    }
}
