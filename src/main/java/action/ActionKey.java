/*
 * A typed name with an optional default, used to index ActionData. Only the name is stored as the
 * map key, and toString returns that name.
 */
package action;

public class ActionKey<V> {

    private String name;
    private V defaultValue;

    public ActionKey(String name) {
        this(name, null);
    }

    public ActionKey(String name, V defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    V castValue(Object value) {
        return (V) value;
    }

    V getDefaultValue() {
        return defaultValue;
    }

    String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
