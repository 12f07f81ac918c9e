/*
 * Binds a boolean setting to SharedPreferences for PreferenceManager2, which calls read and write
 * inside its own lock.
 */
package preferences;

import android.content.SharedPreferences;

public class BooleanPreference extends Preference<Boolean> {

    public BooleanPreference(String key, boolean defaultValue) {
        super(key, defaultValue);
    }

    @Override
    Boolean read(SharedPreferences sp) {
        return sp.getBoolean(getKey(), getDefaultValue());
    }

    @Override
    void write(SharedPreferences.Editor editor, Boolean value) {
        // The value is unboxed here, so a null throws.
        editor.putBoolean(getKey(), value);
    }
}
