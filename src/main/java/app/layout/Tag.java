/*
 * Declares no members; Tag, like Flag and Label, extends Marker without adding anything.
 */
package app.layout;

public interface Tag extends Marker {}
