/*
 * Mutable holder pairing a name with an integer count.
 */
package app.scan;

public class NamedCount {
    public int count;
    public String name;
}
