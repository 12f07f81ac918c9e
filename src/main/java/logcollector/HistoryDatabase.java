package logcollector;

import android.content.Context;

/**
 * The log-history store under the name the old-history cleaner imports; the store itself is
 * loghistory.HistoryDatabase.
 */
public final class HistoryDatabase {

    private HistoryDatabase() {
    }

    public static loghistory.HistoryDatabase getInstance(Context context) {
        return loghistory.HistoryDatabase.getInstance(context);
    }
}
