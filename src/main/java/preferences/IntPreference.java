/*
 * Binds an int setting to SharedPreferences for PreferenceManager2, which locks around read and
 * write.
 */
package preferences;

import android.content.SharedPreferences;

public class IntPreference extends Preference<Integer> {

    public IntPreference(String key, int defaultValue) {
        super(key, defaultValue);
    }

    @Override
    Integer read(SharedPreferences sp) {
        // An absent key yields getDefaultValue, which set_defaultValue may have replaced.
        return sp.getInt(getKey(), getDefaultValue());
    }

    @Override
    void write(SharedPreferences.Editor editor, Integer value) {
        editor.putInt(getKey(), value);
    }
}
