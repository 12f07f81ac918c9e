package app.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Counts, per day, how often each licence/sign-in failure code occurred, for the analytics
 * events that report the count. The counts live in the app's preferences and start over on a new
 * day or when the check succeeds (reset).
 */
public final class AppStateHolder {

    public static final AppStateHolder INSTANCE = new AppStateHolder();
    public static final AppStateHolder instance = INSTANCE;

    private static final String PREFS_NAME = "app_state_holder";
    private static final String KEY_DAY = "day";

    private SharedPreferences prefs;

    private AppStateHolder() {
    }

    public synchronized void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Records one more failure with this code today and returns today's count for it, this one
     * included. Before init nothing is stored and 1 is returned.
     */
    public synchronized int countOf(String code) {
        if (prefs == null) {
            return 1;
        }
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        if (!today.equals(prefs.getString(KEY_DAY, null))) {
            prefs.edit().clear().putString(KEY_DAY, today).apply();
        }
        int count = prefs.getInt("count_" + code, 0) + 1;
        prefs.edit().putInt("count_" + code, count).apply();
        return count;
    }

    /** Forgets all counts. */
    public synchronized void reset() {
        if (prefs != null) {
            prefs.edit().clear().apply();
        }
    }
}
