/*
 * Stand-in for the ksoap2 library's SoapObject (ksoap2 is not served by a registry). Only the
 * members the app's support tool calls exist, under the short names its code uses.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * A named XML element with ordered child properties; each value is a String or a SoapObject.
 */
public class SoapObject {

    private final String namespace;
    private final String name;
    private final List<String> names = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    /** Adds a property (addProperty). */
    public SoapObject o(String propertyName, Object value) {
        names.add(propertyName);
        values.add(value);
        return this;
    }

    /** The number of properties (getPropertyCount). */
    public int d() {
        return values.size();
    }

    /** The value of the property at index (getProperty). */
    public Object c(int index) {
        return values.get(index);
    }

    /** The name of the property at index. */
    public String propertyName(int index) {
        return names.get(index);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('{');
        for (int i = 0; i < values.size(); i++) {
            sb.append(names.get(i)).append('=').append(values.get(i)).append("; ");
        }
        return sb.append('}').toString();
    }
}
