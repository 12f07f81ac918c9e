/*
 * Contract for breaking one string into an array of parts.
 */
package app.match;

public interface Splitter {
    public String[] split(String str);
}
