/*
 * Stand-in for the ksoap2 library's HeaderProperty (ksoap2 is not served by a registry): one HTTP
 * header name and value.
 */
package org.ksoap2;

public class HeaderProperty {
    private final String key;
    private final String value;

    public HeaderProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
