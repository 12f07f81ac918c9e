package model;

/**
 * Declares Comparable<Label>, and Label supplies compareTo by sort key.
 */
public abstract class LabelBase implements Comparable<Label> {
  /* Just show the LabelBase is comparable */
}
