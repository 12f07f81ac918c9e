/*
 * Holds a display name and a sort key, filling blank values from global defaults. Order, equality
 * and hash all follow the sort key alone, so they agree with each other.
 */
package model;

import constraints.GlobalConstraints;

public class Label extends LabelBase {
  public String displayName;
  public String sortKey;

  public Label() {
    displayName = GlobalConstraints.getMessage();
    sortKey = GlobalConstraints.getTitle();
  }

  public Label(String key, String message) {
    this.displayName = (message == null || message.length() <= 0) ?
        GlobalConstraints.getMessage() : message;

    // A key equal to the restricted label is replaced by the title, just like a blank one.
    this.sortKey = (key == null || key.length() <= 0 || key.equals(
        GlobalConstraints.getRestrictedLabel())) ?
        GlobalConstraints.getTitle() :
        key;
  }

  public static int compareBySortKey(Label left, Label right) {
    return left.sortKey.compareTo(right.sortKey);
  }

  @Override public int compareTo(Label other) {
    return compareBySortKey(this, other);
  }

  @Override public boolean equals(Object o) {
    if (o == this) return true;
    if (o == null || getClass() != o.getClass()) return false;

    return compareBySortKey(this, (Label) o) == 0;
  }

  @Override public int hashCode() {
    return sortKey != null ? sortKey.hashCode() : 0;
  }
}
