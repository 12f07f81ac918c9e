/*
 * Declares no members; a Panel is a Container, alongside Grid, and therefore an Element.
 */
package app.layout;

public interface Panel extends Container {}
