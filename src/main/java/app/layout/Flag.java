/*
 * Declares no members; any Flag is also a Marker, so Marker-typed code accepts it.
 */
package app.layout;

public interface Flag extends Marker {}
