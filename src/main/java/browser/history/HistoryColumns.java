package browser.history;

/**
 * Projection of the stock browser's history table; BrowserHistoryChecker reads the URL at index 1
 * and the visit date at index 3.
 */
public class HistoryColumns {
    public static final String[] columns = {"_id", "url", "visits", "date", "bookmark", "title"};
}
