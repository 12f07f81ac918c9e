package guard;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Pay Guard (EvriVo) settings in their own shared preferences: the on/off switch, the security-risk
 * (real-time app check) and overlay-risk toggles, the launch counters and the net-scan threshold,
 * and the finance and shopping app flags that the launcher lists keep per package.
 */
public class GuardSettings {
    public static final String KEY_EVRIVO_ENABLED = "evrivo_enabled";
    public static final String KEY_SECURITY_RISK_ENABLED = "evrivo_security_risk_enabled";
    public static final String KEY_OVERLAY_RISK_ENABLED = "evrivo_overlay_risk_enabled";
    public static final String KEY_THRESHOLD_TIME = "evrivo_threshold_time";
    public static final String KEY_INTRO_STATE = "evrivo_intro_state";
    public static final String KEY_LAUNCH_COUNT = "evrivo_launch_count";
    private static final String KEY_FINANCE_APPS = "evrivo_finance_apps";
    private static final String KEY_SHOPPING_APPS = "evrivo_shopping_apps";
    private static final String PREFS_NAME = "evrivo_settings";

    private static GuardSettings instance;
    /** Package flags as last loaded; false marks an app taken off its list. */
    private static final Map<String, Boolean> financeApps = new HashMap<>();
    private static final Map<String, Boolean> shoppingApps = new HashMap<>();

    private final SharedPreferences prefs;

    private GuardSettings(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized GuardSettings getInstance(Context context) {
        if (instance == null) {
            instance = new GuardSettings(context);
        }
        return instance;
    }

    public void setValue(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value.toString());
        }
        editor.apply();
    }

    /** The Pay Guard switch. */
    public boolean isEnabled() {
        return prefs.getBoolean(KEY_EVRIVO_ENABLED, false);
    }

    public boolean isGuardEnabled() {
        return isEnabled();
    }

    public boolean isProtectionEnabled() {
        return isEnabled();
    }

    /** Overlay detection runs while the overlay-risk toggle is on. */
    public boolean isActive() {
        return isOverlayRiskEnabled();
    }

    /** Foreground payment apps are checked while the security-risk toggle is on. */
    public boolean isScanAllowed() {
        return isSecurityRiskEnabled();
    }

    public boolean isSecurityRiskEnabled() {
        return prefs.getBoolean(KEY_SECURITY_RISK_ENABLED, true);
    }

    public void setSecurityRiskEnabled(boolean enabled) {
        setValue(KEY_SECURITY_RISK_ENABLED, enabled);
    }

    public boolean isOverlayRiskEnabled() {
        return prefs.getBoolean(KEY_OVERLAY_RISK_ENABLED, true);
    }

    public void setOverlayRiskEnabled(boolean enabled) {
        setValue(KEY_OVERLAY_RISK_ENABLED, enabled);
    }

    public long getThresholdTime() {
        return prefs.getLong(KEY_THRESHOLD_TIME, 0L);
    }

    public void setThresholdTime(long time) {
        setValue(KEY_THRESHOLD_TIME, time);
    }

    /** -1 until the first launch from the launcher. */
    public int getIntroState() {
        return prefs.getInt(KEY_INTRO_STATE, -1);
    }

    public void setIntroState(int state) {
        setValue(KEY_INTRO_STATE, state);
    }

    public int getLaunchCount() {
        return prefs.getInt(KEY_LAUNCH_COUNT, 0);
    }

    public void setLaunchCount(int count) {
        setValue(KEY_LAUNCH_COUNT, count);
    }

    /** Real-time (security-risk) check setting of the instance last made. */
    public static boolean isRealtimeEnabled() {
        return instance != null && instance.isSecurityRiskEnabled();
    }

    /** Overlay-risk setting of the instance last made. */
    public static boolean isOnlineEnabled() {
        return instance != null && instance.isOverlayRiskEnabled();
    }

    /** Reads the finance and shopping app flags from the stored settings. */
    public static synchronized void load(Context context) {
        SharedPreferences prefs = getInstance(context).prefs;
        readFlags(prefs.getStringSet(KEY_FINANCE_APPS, null), financeApps);
        readFlags(prefs.getStringSet(KEY_SHOPPING_APPS, null), shoppingApps);
    }

    /** Writes the finance and shopping app flags back. */
    public static synchronized void commit() {
        if (instance == null) {
            return;
        }
        instance.prefs.edit()
                .putStringSet(KEY_FINANCE_APPS, writeFlags(financeApps))
                .putStringSet(KEY_SHOPPING_APPS, writeFlags(shoppingApps))
                .apply();
    }

    /** A finance app stays listed unless it was flagged off. */
    public static synchronized boolean isFinanceApp(String packageName) {
        Boolean flag = financeApps.get(packageName);
        return flag == null || flag;
    }

    public static synchronized boolean isShoppingApp(String packageName) {
        Boolean flag = shoppingApps.get(packageName);
        return flag == null || flag;
    }

    public static synchronized void setFinanceApp(String packageName, boolean isFinance) {
        financeApps.put(packageName, isFinance);
    }

    public static synchronized void setShoppingApp(String packageName, boolean isShopping) {
        shoppingApps.put(packageName, isShopping);
    }

    private static void readFlags(Set<String> stored, Map<String, Boolean> flags) {
        flags.clear();
        if (stored == null) {
            return;
        }
        for (String entry : stored) {
            int sep = entry.lastIndexOf('=');
            if (sep > 0) {
                flags.put(entry.substring(0, sep), Boolean.parseBoolean(entry.substring(sep + 1)));
            }
        }
    }

    private static Set<String> writeFlags(Map<String, Boolean> flags) {
        Set<String> out = new HashSet<>();
        for (Map.Entry<String, Boolean> entry : flags.entrySet()) {
            out.add(entry.getKey() + "=" + entry.getValue());
        }
        return out;
    }
}
