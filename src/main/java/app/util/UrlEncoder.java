package app.util;

import java.nio.charset.StandardCharsets;

/**
 * Percent-encodes the characters a URL may not hold as they are (blanks, non-ASCII and control
 * characters) and leaves the URL's own syntax and existing escapes alone.
 */
public class UrlEncoder {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String encode(String url) {
        if (url == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(url.length());
        for (byte b : url.trim().getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c <= 0x20 || c >= 0x7f || c == '"' || c == '<' || c == '>' || c == '\\'
                    || c == '^' || c == '`' || c == '{' || c == '|' || c == '}') {
                out.append('%').append(HEX[c >> 4]).append(HEX[c & 0xf]);
            } else {
                out.append((char) c);
            }
        }
        return out.toString();
    }
}
