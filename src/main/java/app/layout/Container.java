/*
 * Declares no members of its own; every Container is usable wherever an Element is expected.
 */
package app.layout;

public interface Container extends Element {}
