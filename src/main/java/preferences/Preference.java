package preferences;

import android.content.SharedPreferences;

/**
 * One typed setting of a PreferenceManager2: its key in the SharedPreferences file and the
 * value read when nothing is stored under that key.
 */
public abstract class Preference<T> {

    private final String key;
    private T defaultValue;

    protected Preference(String key, T defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String getKey() {
        return key;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    /** Replaces the default, for example with a value kept under an older key. */
    public void set_defaultValue(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    abstract T read(SharedPreferences sp);

    abstract void write(SharedPreferences.Editor editor, T value);
}
