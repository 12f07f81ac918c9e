package app.url;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * URL forms and rating categories for the URL checks. A rating's type packs up to four category
 * numbers, one per byte, most significant first; 0 bytes are empty.
 */
public class CategoryUtils {

    /**
     * Query names of redirect pages whose value is the page actually opened.
     */
    private static final String[] REDIRECT_PARAMS = {"q", "url", "u"};

    private static final String[] EXCLUDED_PREFIXES = {
            "about:", "chrome://", "chrome-native://", "file:", "content:", "data:", "javascript:",
            "intent:", "internet-native://"
    };

    /**
     * The categories packed into type, most significant byte first, without empty bytes.
     */
    public static List<Integer> getCategories(int type) {
        List<Integer> categories = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            int category = (type << (8 * i)) >>> 24;
            if (category != 0) {
                categories.add(category);
            }
        }
        return categories;
    }

    public static List<Integer> getResTypes(int resType) {
        return getCategories(resType);
    }

    public static boolean containsAny(List<Integer> categories, int[] wanted) {
        if (categories == null || wanted == null) {
            return false;
        }
        for (int category : wanted) {
            if (categories.contains(category)) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsAny(int type, int[] wanted) {
        return containsAny(getCategories(type), wanted);
    }

    /**
     * The block page built by IxveLioAction.buildBlockPageUrl, recognised by its query.
     */
    public static boolean isBlockPageUrl(String url) {
        return url != null && url.contains("LOCALE=") && url.contains("Address=") && url.contains("BlockedType=");
    }

    /**
     * Browser-internal pages, local files and schemes that are no web pages are not checked.
     */
    public static boolean isExcluded(String url) {
        if (TextUtils.isEmpty(url)) {
            return true;
        }
        String lower = url.trim().toLowerCase(Locale.US);
        for (String prefix : EXCLUDED_PREFIXES) {
            if (lower.startsWith(prefix)) {
                return true;
            }
        }
        String host = Uri.parse(withScheme(lower)).getHost();
        return host == null || !host.contains(".") || host.equals("localhost");
    }

    /**
     * The URL without surrounding blanks and fragment, with "http://" in front when it has no
     * scheme.
     */
    public static String getBaseUrl(String url) {
        if (url == null) {
            return null;
        }
        String base = url.trim();
        int hash = base.indexOf('#');
        if (hash >= 0) {
            base = base.substring(0, hash);
        }
        return withScheme(base);
    }

    /**
     * For a redirect page (path "/url" or "/redirect" with the target in q, url or u) the target;
     * otherwise "".
     */
    public static String convertUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        if (path == null || !(path.equals("/url") || path.equals("/redirect")) || uri.isOpaque()) {
            return "";
        }
        for (String name : REDIRECT_PARAMS) {
            String target = uri.getQueryParameter(name);
            if (target != null && (target.startsWith("http://") || target.startsWith("https://"))) {
                return target;
            }
        }
        return "";
    }

    /**
     * The host the URL points to, "unknown" when it has none.
     */
    public static String getSourceName(String url) {
        if (TextUtils.isEmpty(url)) {
            return "unknown";
        }
        String host = Uri.parse(withScheme(url.trim())).getHost();
        return TextUtils.isEmpty(host) ? "unknown" : host;
    }

    private static String withScheme(String url) {
        if (url.contains("://")) {
            return url;
        }
        return "http://" + url;
    }
}
