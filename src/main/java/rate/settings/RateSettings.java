/*
 * Keeps the time the rate dialog was last shown and a reviewed flag in the private preference file
 * "rateSetting".
 */
package rate.settings;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

public class RateSettings {
    private static final String PREFERENCE = "rateSetting";
    private static final String KEY_RATE_DIALOG_SHOWED_DATE = "keyRateDialogShowedDate";
    private static final String KEY_REVIEWED = "keyReviewed";
    private SharedPreferences mPref;

    public RateSettings(@NonNull Context context) {
        mPref = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
    }

    /**
     * Returns 0 when nothing has been stored yet.
     */
    public long getRateDialogShowedDate() {
        return mPref.getLong(KEY_RATE_DIALOG_SHOWED_DATE,0L);
    }

    public boolean isReviewed() {
        return mPref.getBoolean(KEY_REVIEWED,false);
    }

    /**
     * Negative values are ignored and the stored value is left unchanged; apply writes to disk
     * asynchronously.
     */
    public void setRateDialogShowedDate(long value) {
        if (value < 0)
            return;

        mPref.edit().putLong(KEY_RATE_DIALOG_SHOWED_DATE, value).apply();
    }

    public void setReviewed(boolean reviewed) {
        // A later call overwrites an earlier flag; apply writes it asynchronously.
        mPref.edit().putBoolean(KEY_REVIEWED, reviewed).apply();
    }
}
