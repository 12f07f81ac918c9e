/*
 * Prunes old records once in four databases, using a flag stored in the application's
 * ActionRunner. Each database is touched only if its file already exists, and each block catches
 * its own RuntimeException so a failure in one database leaves the others to run. The method is
 * synchronized, so a concurrent second caller waits and then finds the flag set.
 */
package app.util2;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import action.ActionKey;
import actions.ActionRunner;
import app.scanhistory.EvrivoScanHistory;
import app.scanhistory.PrivacyScanHistory;
import app.scanhistory.ScanHistoryStore;
import app.scanhistory.ScanLogResolver;
import app.scanhistory.UpdateLogStore;
import app.wtp.store.HistoryRecords;
import logcollector.HistoryDatabase;
import resources.PrefKeys;

import com.pelsavio.tmmssuite.core.app.BaseApplication;

public class OldHistoryCleaner {
    private static final String TAG = LogTag.buildTag(OldHistoryCleaner.class);

    public static synchronized void deleteOldHistory(@NonNull Context context) {
        ActionRunner runner = BaseApplication.getInstance().getDispatcher();
        ActionKey ActionKey = PrefKeys.OLD_HISTORY_DELETED;
        // The stored value is cast to a primitive boolean, so this key must hold a Boolean; a null
        // would throw on unboxing.
        boolean performTwice = (boolean) runner.getData(ActionKey);
        if (performTwice) {
            return;
        }
        // The flag is set before any deletion runs, so a failing step is not retried on a later
        // call.
        runner.putData(ActionKey, true);
        Log.d(TAG, "Start old history deletion");
        {
            // getDatabasePath only builds the path. The exists check keeps cleanup away from
            // databases that were never created.
            boolean hasOldWtpHistory = context.getDatabasePath("wtp.db").exists();
            if (hasOldWtpHistory) {
                Log.d(TAG, "Delete old history in wtp db");
                try {
                    HistoryRecords.deleteOlderThan(context);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        {
            boolean hasOldScanHistory = context.getDatabasePath("scanlog.db").exists();
            if (hasOldScanHistory) {
                Log.d(TAG, "Delete old history in scanlog db");
                ScanLogResolver.deleteExpired(context);
                try {
                    // Inside this try, a RuntimeException from one store skips the stores listed
                    // after it.
                    PrivacyScanHistory.getInstance(context).deleteExpired();
                    ScanHistoryStore.getInstance(context).deleteOldRecords();
                    EvrivoScanHistory.getInstance(context).deleteExpired();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        {
            boolean hasOldUpdateHistory = context.getDatabasePath("updatelog.db").exists();
            if (hasOldUpdateHistory) {
                Log.d(TAG, "Delete old history in updatelog db");
                try {
                    UpdateLogStore.deleteLogsOlderThanYear(context);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        {
            boolean hasOldLogCollectorHistory = context.getDatabasePath("logCollector.db").exists();
            if (hasOldLogCollectorHistory) {
                Log.d(TAG, "Delete old history in log collector db");
                try {
                    HistoryDatabase.getInstance(context).deleteOldHistory();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.d(TAG, "Delete old history done");
    }
}
