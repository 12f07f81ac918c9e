package app.urlcheck;

/**
 * Posted on the event bus when the accessibility check blocks a URL: the app it was seen in, the
 * URL checked, the chat room or page it came from, the verdict, and whether WtpUrlFilter lets the
 * app's own alert handle it.
 */
public class UrlCheckResult {
    private final String packageName;
    private final String url;
    private final String sourceName;
    private final CheckResult result;
    private final boolean filtered;

    public UrlCheckResult(String packageName, String url, String sourceName, CheckResult result, boolean filtered) {
        this.packageName = packageName;
        this.url = url;
        this.sourceName = sourceName;
        this.result = result;
        this.filtered = filtered;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getUrl() {
        return url;
    }

    public String getSourceName() {
        return sourceName;
    }

    public CheckResult getResult() {
        return result;
    }

    public boolean isFiltered() {
        return filtered;
    }
}
