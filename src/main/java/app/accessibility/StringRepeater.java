/*
 * Builds a string by joining one string to itself a given number of times, and rejects negative
 * counts and results too long for one String.
 */
package app.accessibility;

public final class StringRepeater {
    public static String repeat(String str, int count) {
        if (count < 0) {
            throw new IllegalArgumentException("count is negative: " + count);
        }
        int len = str.length();
        if (count == 0 || len == 0) {
            return "";
        }
        if (count == 1) {
            return str;
        }
        // Dividing avoids int overflow in the check: a 3-char string with count 1000000000 throws,
        // since 2147483647 / 1000000000 is 2 and 3 > 2.
        if (str.length() > Integer.MAX_VALUE / count) {
            throw new OutOfMemoryError("Repeating " + str.length() + " bytes String " + count +
                    " times will produce a String exceeding maximum size.");
        }
        StringBuilder sb = new StringBuilder(len * count);
        for (int i = 0; i < count; i++) {
            sb.append(str);
        }
        return sb.toString();
    }
}
