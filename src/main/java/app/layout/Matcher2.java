/*
 * Declares a single two-Container test; nothing here requires matches to give the same answer when
 * its arguments are swapped.
 */
package app.layout;

public interface Matcher2 {
  boolean matches(Container first, Container second);
}
