/*
 * A map-backed store that ActionKey objects index by their name string, so two keys with the same
 * name share one slot whatever their value types.
 */
package action;

import java.util.HashMap;
import java.util.Map;

public class ActionData {

    protected Map<String, Object> values;

    public ActionData() {
        this(new HashMap<String, Object>());
    }

    public ActionData(Map<String, Object> values) {
        this.values = values;
    }

    public void remove(ActionKey<?> key) {
        values.remove(key.getName());
    }

    public <T> T get(ActionKey<T> key) {
        Object value = values.get(key.getName());
        T defaultValue = key.getDefaultValue();
        // A missing or null entry falls back to the key's default. A non-null default is written
        // back into the map, so later reads find it stored.
        if(value == null) {
            if(defaultValue != null) {
                values.put(key.toString(), defaultValue);
            }
            return defaultValue;
        } else {
            // This is an unchecked cast, so a value of the wrong type surfaces as a
            // ClassCastException where the caller uses it.
            return key.castValue(value);
        }
    }

    public <T> T getByName(String name, Class<T> type) {
        return get(new ActionKey<>(name));
    }

    public <T> void put(ActionKey<T> key, T value) {
        values.put(key.getName(), value);
    }

    public <T> void putByName(String name, T value) {
        values.put(name, value);
    }

}
