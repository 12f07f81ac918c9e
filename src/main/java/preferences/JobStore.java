package preferences;

import android.content.SharedPreferences;

/**
 * A setting kept as text (for example the last scan time, stored as a millisecond string).
 */
public class JobStore extends Preference<String> {

    public JobStore(String key, String defaultValue) {
        super(key, defaultValue);
    }

    @Override
    String read(SharedPreferences sp) {
        return sp.getString(getKey(), getDefaultValue());
    }

    @Override
    void write(SharedPreferences.Editor editor, String value) {
        editor.putString(getKey(), value);
    }
}
