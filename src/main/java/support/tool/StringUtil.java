/*
 * Returns true for null or "". A whitespace-only string such as " " returns false.
 */
package support.tool;

public class StringUtil {
    public static boolean isNullOrEmpty(String value){
        return (value == null) || (value.equals(""));
    }
}
