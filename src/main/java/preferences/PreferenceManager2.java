package preferences;

import android.content.SharedPreferences;

/**
 * Reads and writes typed settings of one SharedPreferences file. A setting never written reads
 * as its default; writes are applied at once in memory and saved in the background.
 */
public class PreferenceManager2 {

    private final SharedPreferences sharedPreferences;

    public PreferenceManager2(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    public <T> T get(Preference<T> preference) {
        synchronized (sharedPreferences) {
            return preference.read(sharedPreferences);
        }
    }

    public Boolean getBoolean(BooleanPreference preference) {
        return get(preference);
    }

    public Integer getInt(IntPreference preference) {
        return get(preference);
    }

    public <T> void put(Preference<T> preference, T value) {
        synchronized (sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            preference.write(editor, value);
            editor.apply();
        }
    }

    /** Removes the stored value, so the setting reads as its default again. */
    public void remove(Preference<?> preference) {
        synchronized (sharedPreferences) {
            sharedPreferences.edit().remove(preference.getKey()).apply();
        }
    }
}
