package app.monitor;

import android.net.Uri;

import action.ActionKey;

/**
 * Shared names of the browser watch: the history it reads and the key that tells the service
 * connector action what the history checker asks for (1 block, 2 checked, 20 clear).
 */
public class BrowserMonitor {

    /**
     * The stock browser's history and bookmarks table.
     */
    public static final Uri historyUri = Uri.parse("content://browser/bookmarks");

    public static final ActionKey<Integer> checkKey = new ActionKey<>("KeyBrowserMonitorCheck");

    /**
     * Held while the shared connector action's data is set, executed and cleared.
     */
    public static final Object lock = new Object();
}
