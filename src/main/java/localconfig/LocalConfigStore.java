package localconfig;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavio.frc.RemoteConfigMgr;
import com.pelsavio.tmmssuite.core.app.BaseApplication;

/**
 * Local overrides of remote config values, set on the debug remote-config screen: a switch that
 * turns them on and one value per key. An empty value removes the override.
 */
public class LocalConfigStore {

    private static final String PREFS = "local_remote_config";
    private static final String KEY_ENABLED = "use_local_value";
    private static final String VALUE_PREFIX = "value.";

    private final SharedPreferences prefs;

    public LocalConfigStore() {
        prefs = BaseApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isLocalValueEnabled() {
        return prefs.getBoolean(KEY_ENABLED, false);
    }

    public void setLocalValueEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    /**
     * The override of key, or "" when there is none.
     */
    public String getLocalValue(String key) {
        return prefs.getString(VALUE_PREFIX + key, "");
    }

    /**
     * Stores the override of key. A value must be of the kind the remote value is (true/false for
     * a flag, a number for a number); otherwise nothing is stored and the answer is false.
     */
    public boolean setLocalValue(String key, String value) {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.isEmpty()) {
            prefs.edit().remove(VALUE_PREFIX + key).apply();
            return true;
        }
        if (!matchesKind(RemoteConfigMgr.getInstance().getConfigValue(key), trimmed)) {
            return false;
        }
        prefs.edit().putString(VALUE_PREFIX + key, trimmed).apply();
        return true;
    }

    private static boolean matchesKind(String remoteValue, String value) {
        if (remoteValue == null) {
            return true;
        }
        if (remoteValue.equalsIgnoreCase("true") || remoteValue.equalsIgnoreCase("false")) {
            return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false");
        }
        if (isNumber(remoteValue)) {
            return isNumber(value);
        }
        return true;
    }

    private static boolean isNumber(String text) {
        try {
            Double.parseDouble(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
