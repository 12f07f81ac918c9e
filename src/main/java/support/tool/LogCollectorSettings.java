/*
 * Reads and writes log-collection settings from the "log_collector" preference file through static
 * methods. init must run first, because every other method uses the prefs field, which stays null
 * until then. Each getter returns a fixed default when its key has never been written.
 */
package support.tool;

import android.content.Context;
import android.content.SharedPreferences;

public class LogCollectorSettings {
    private static SharedPreferences prefs;

    public static int getCollectLimit(){
        // Defaults to 1024 * 1024 = 1,048,576.
        return prefs.getInt("collect_limit", 1024 * 1024);
    }

    public static int getCollectTimeout(){
        return prefs.getInt("collect_timeout", 3);
    }

    public static String getLogFilter(){
        return prefs.getString("log_filter", "TMMS");
    }

    public static boolean isLogFilterEnabled(){
        return prefs.getBoolean("enable_log_filter", false);
    }

    public static String getLogLevel(){
        return prefs.getString("log_level", "*:V");
    }

    public static boolean isDebugEnabled(){
        return prefs.getBoolean("show_debug_enable", true);
    }

    public static int getTempAmount(){
        return prefs.getInt("temp_amount", 5);
    }

    public static int getUploadRetryTime(){
        return prefs.getInt("uploadRetryTime", 3);
    }

    public static boolean isWatchdogEnabled(){
        return prefs.getBoolean("watchdog_state", true);
    }

    public static void init(Context context){
        prefs = context.getSharedPreferences("log_collector", Context.MODE_PRIVATE);
    }

    public static void setWatchdogEnabled(boolean enabled){
        // Uses commit, so the value is on disk before this returns.
        prefs.edit().putBoolean("watchdog_state", enabled).commit();
    }
}
