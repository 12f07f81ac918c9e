/*
 * Fills three history stores under Robolectric: the scan log, the privacy history and
 * EvrivoScanHistory. It then runs OldHistoryCleaner.deleteOldHistory once and counts what each
 * store still holds.
 */
package app.util2;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.scanhistory.EvrivoScanHistory;
import app.scanhistory.PrivacyScanHistory;
import app.scanhistory.ScanLogResolver;

@RunWith(RobolectricTestRunner.class)
public class OldHistoryCleanerTest {

    /**
     * The clean-up the app's service runs at its start keeps this year's threat log, privacy and
     * Pay Guard history, and removes a privacy record from two years ago.
     */
    @Test
    public void theStartCleanUpKeepsThisYearsHistoryAndRemovesOlderRecords() {
        Application app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        ScanLogResolver.insert(app, 1, " TROJ_TEST.A | /sdcard/Download/a.apk | com.example.a", 2);
        PrivacyScanHistory privacy = PrivacyScanHistory.getInstance(app);
        privacy.insert("com.example.recent", "Recent", "", now, "", 3, "APP", "REALTIME");
        // 2 * 365L * 86400000L is two years in milliseconds (63,072,000,000); the L suffixes keep
        // it in long, since it exceeds the int range.
        privacy.insert("com.example.old", "Old", "", now - 2 * 365L * 86400000L, "", 3, "APP", "REALTIME");
        EvrivoScanHistory evrivo = EvrivoScanHistory.getInstance(app);
        evrivo.insert("1", "com.example.mybank", "My Bank", 1, 1, 0, "", now);

        OldHistoryCleaner.deleteOldHistory(app);

        // try-with-resources closes each cursor once its rows are read.
        try (Cursor log = ScanLogResolver.queryAll(app)) {
            assertEquals(1, log.getCount());
        }
        try (Cursor rows = privacy.queryAll()) {
            // A new cursor sits before its first row, so moveToFirst is needed before getString.
            rows.moveToFirst();
            assertEquals(1, rows.getCount());
            assertEquals("com.example.recent", rows.getString(rows.getColumnIndex("PackageName")));
        }
        assertEquals(1, evrivo.getAll().size());
    }
}
