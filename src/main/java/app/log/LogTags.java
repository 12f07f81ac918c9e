/*
 * Builds a log tag as "TMMS." plus the class's simple name, cut to its first 23 characters when
 * longer.
 */
package app.log;

public class LogTags {
  public static String getTag(Class<?> clazz) {
    String tag = "TMMS." + clazz.getSimpleName();
    int len = 23; //Android logger limitation
    if (tag.length() > len) {
      tag = tag.substring(0, len);
    }
    return tag;
  }
}
