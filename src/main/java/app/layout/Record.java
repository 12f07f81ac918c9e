/*
 * Declares no members; a Record is usable wherever an Entity2 is expected.
 */
package app.layout;

public interface Record extends Entity2 {}
