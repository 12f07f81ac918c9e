package app.url;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the web addresses written in a text, such as a chat message.
 */
public class UrlParser {

    /**
     * An http(s) URL, or a www. host, up to the first blank or character that cannot end one.
     */
    private static final Pattern URL_PATTERN = Pattern.compile(
            "(?i)\\b((?:https?://|www\\.)[\\w\\-.~%]+(?::\\d+)?(?:[/?#][^\\s<>\"'\u3000-\u30ff\uff00-\uffef]*)?)");

    /**
     * URLs in order of appearance, each once, mapped to where it starts in the text. A URL
     * without scheme gets "http://".
     */
    public static Map<String, Integer> extractUrls(String text) {
        Map<String, Integer> urls = new LinkedHashMap<>();
        if (text == null) {
            return urls;
        }
        Matcher matcher = URL_PATTERN.matcher(text);
        while (matcher.find()) {
            String url = matcher.group(1);
            // trailing punctuation belongs to the sentence, not the URL
            while (url.length() > 0 && ".,;:!?)]}".indexOf(url.charAt(url.length() - 1)) >= 0) {
                url = url.substring(0, url.length() - 1);
            }
            if (!url.toLowerCase().startsWith("http")) {
                url = "http://" + url;
            }
            if (!urls.containsKey(url)) {
                urls.put(url, matcher.start(1));
            }
        }
        return urls;
    }
}
