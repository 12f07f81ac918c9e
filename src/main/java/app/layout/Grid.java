/*
 * Declares no members; a Grid is a Container and therefore also an Element.
 */
package app.layout;

public interface Grid extends Container {}
