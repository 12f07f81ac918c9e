/*
 * Declares no members; Label, like Flag and Tag, is a Marker subtype.
 */
package app.layout;

public interface Label extends Marker {}
