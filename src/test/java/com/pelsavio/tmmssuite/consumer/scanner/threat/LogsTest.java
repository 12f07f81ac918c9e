/*
 * Seeds the scan and update log stores through static calls, then drives the list screens,
 * LogDetail and the scan summary history. Each list reads the stores at setup. clickFirst taps row
 * 0 and returns the intent the list started, and deleteIn builds LogDetail from that intent and
 * deletes the entry. A pause and resume of the list then shows the new count.
 */
package com.pelsavio.tmmssuite.consumer.scanner.threat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import com.pelsavio.tmmssuite.consumer.scanner.ScanSummaryDetailActivity;
import com.pelsavio.tmmssuite.consumer.scanner.ScanSummaryHistoryActivity;
import com.pelsavio.tmmssuite.oemkddi.jp.R;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import app.realtime.ScanReports;
import app.scanhistory.ScanLogResolver;
import app.scanhistory.UpdateLogStore;

/** The scan and update logs list their entries, open one in LogDetail and drop it when it is deleted there. */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    @Test
    public void logsListEntriesAndShowDetail() {
        Application app = RuntimeEnvironment.getApplication();
        // The lines ScanReports.reportResult writes: " threat | location | package".
        ScanLogResolver.insert(app, 1, " TEST_Threat.Pkg,Malware | Threat app | com.pelsavio.test.threat", 1);
        // deleteIn expects the first row of the scan list to be TEST_Threat.A, so the list puts
        // this later entry at position 0.
        ScanLogResolver.insert(app, 3, " TEST_Threat.A,Adware | /sdcard/a.apk | null", 2);
        UpdateLogStore.insertLog(app, 1, 0);

        ActivityController<ScanLog> scanLogs = Robolectric.buildActivity(ScanLog.class).setup();
        ScanLog scanLog = scanLogs.get();
        // Two rows, one per scan log entry; the update log entry does not appear in this list.
        assertEquals(2, scanLog.listView.getAdapter().getCount());
        Intent detail = clickFirst(scanLog, scanLog.listView);
        assertEquals(LogDetail.class.getName(), detail.getComponent().getClassName());
        // The entry deleted in its detail is gone from the list the user comes back to.
        deleteIn(detail, R.id.tv_scan_history_status_content);
        // The count drops from 2 to 1 only if the list is read again when the activity resumes.
        scanLogs.pause().resume();
        assertEquals(1, scanLog.listView.getAdapter().getCount());

        ActivityController<UpdateLog> updateLogs = Robolectric.buildActivity(UpdateLog.class).setup();
        UpdateLog updateLog = updateLogs.get();
        assertEquals(1, updateLog.listView.getAdapter().getCount());
        detail = clickFirst(updateLog, updateLog.listView);
        // deleteIn reads the same logcategory extra to choose which checks it runs.
        assertEquals("updatelog", detail.getStringExtra("logcategory"));
        deleteIn(detail, R.id.tv_threat_log_detail_threat_name);
        updateLogs.pause().resume();
        assertEquals(0, updateLog.listView.getAdapter().getCount());
    }

    /**
     * otherLogsRow must be the id of the row LogDetail hides for this kind of log. Item 10 is the
     * one whose selection deletes the entry, as the shorter list in the caller shows.
     */
    private static void deleteIn(Intent detail, int otherLogsRow) {
        LogDetail screen = Robolectric.buildActivity(LogDetail.class, detail).setup().get();
        // The row that belongs to the other kind of log is hidden with its title.
        assertFalse(screen.findViewById(otherLogsRow).isShown());
        if ("scanlog".equals(detail.getStringExtra("logcategory"))) {
            // The adware type of the entry written as " name,Adware | ..." shows beside its name.
            assertEquals("TEST_Threat.A", ((TextView) screen.findViewById(R.id.tv_threat_log_detail_threat_name)).getText().toString());
            assertEquals(screen.getString(R.string.adware), ((TextView) screen.findViewById(R.id.tv_threat_type)).getText().toString());
        }
        screen.onOptionsItemSelected(new RoboMenuItem(10));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void deleteInDetailWithoutEntryClosesScreen() {
        // Built without an intent, LogDetail has no entry to delete, yet selecting item 10 must
        // still finish it.
        LogDetail screen = Robolectric.buildActivity(LogDetail.class).setup().get();
        screen.onOptionsItemSelected(new RoboMenuItem(10));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void scanSummaryHistoryListsAndShowsDetail() {
        Application app = RuntimeEnvironment.getApplication();
        // What a finished threat scan records: 3 apps scanned, 1 threat.
        ScanReports.updateStats(app, 3, 3, 1, 0);
        // With scan_summary_risk_type 1 the history lists the one scan recorded above.
        Intent open = new Intent(app, ScanSummaryHistoryActivity.class).putExtra("scan_summary_risk_type", 1);
        ScanSummaryHistoryActivity history = Robolectric.buildActivity(ScanSummaryHistoryActivity.class, open).setup().get();
        ListView list = history.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        Intent detail = clickFirst(history, list);
        assertEquals(ScanSummaryDetailActivity.class.getName(), detail.getComponent().getClassName());
        // setup must run through the detail screen's lifecycle without throwing; nothing else is
        // checked.
        Robolectric.buildActivity(ScanSummaryDetailActivity.class, detail).setup();
    }

    /**
     * Needs at least one row. getView with no recycled view builds row 0, and performItemClick
     * passes the adapter's item id as a real tap would. The shadow returns the next started
     * activity, or null if none was started.
     */
    private static Intent clickFirst(Activity activity, ListView list) {
        View row = list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, list.getAdapter().getItemId(0));
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }
}
