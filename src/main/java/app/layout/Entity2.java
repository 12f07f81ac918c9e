package app.layout;

/**
 * A root type of the layout model; it declares no members.
 */
public interface Entity2 {}
