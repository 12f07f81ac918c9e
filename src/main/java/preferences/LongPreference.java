/*
 * Binds a long setting to SharedPreferences for PreferenceManager2, which calls read and write
 * under its lock.
 */
package preferences;

import android.content.SharedPreferences;

public class LongPreference extends Preference<Long> {

    public LongPreference(String key, long defaultValue) {
        super(key, defaultValue);
    }

    @Override
    Long read(SharedPreferences sp) {
        return sp.getLong(getKey(), getDefaultValue());
    }

    @Override
    void write(SharedPreferences.Editor editor, Long value) {
        // The value is unboxed here, so a null throws.
        editor.putLong(getKey(), value);
    }
}
