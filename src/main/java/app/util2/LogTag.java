/*
 * Builds log tags prefixed with "TMMS." and cut to 23 characters.
 */
package app.util2;

public class LogTag {
    public static String buildTag(Class<?> clazz) {
        String tag = "TMMS." + clazz.getSimpleName();
        return tag.length() > 23 ? tag.substring(0, 23) : tag;
    }
}
