package com.pelsavio.tmmssuite.consumer.scanner.threat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import com.pelsavio.tmmssuite.consumer.scanner.ScanSummaryDetailActivity;
import com.pelsavio.tmmssuite.consumer.scanner.ScanSummaryHistoryActivity;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import app.realtime.ScanReports;
import app.scanhistory.ScanLogResolver;
import app.scanhistory.UpdateLogStore;

/** The scan and update logs list their entries and open one in LogDetail. */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    @Test
    public void logsListEntriesAndShowDetail() {
        Application app = RuntimeEnvironment.getApplication();
        // The lines ScanReports.reportResult writes: " threat | location | package".
        ScanLogResolver.insert(app, 1, " TEST_Threat.Pkg,Malware | Threat app | com.pelsavio.test.threat", 1);
        ScanLogResolver.insert(app, 3, " TEST_Threat.A,Malware | /sdcard/a.apk | null", 2);
        UpdateLogStore.insertLog(app, 1, 0);

        ScanLog scanLog = Robolectric.buildActivity(ScanLog.class).setup().get();
        assertEquals(2, scanLog.listView.getAdapter().getCount());
        Intent detail = clickFirst(scanLog, scanLog.listView);
        assertEquals(LogDetail.class.getName(), detail.getComponent().getClassName());
        Robolectric.buildActivity(LogDetail.class, detail).setup();

        UpdateLog updateLog = Robolectric.buildActivity(UpdateLog.class).setup().get();
        assertEquals(1, updateLog.listView.getAdapter().getCount());
        detail = clickFirst(updateLog, updateLog.listView);
        assertEquals("updatelog", detail.getStringExtra("logcategory"));
        Robolectric.buildActivity(LogDetail.class, detail).setup();
    }

    @Test
    public void scanSummaryHistoryListsAndShowsDetail() {
        Application app = RuntimeEnvironment.getApplication();
        // What a finished threat scan records: 3 apps scanned, 1 threat.
        ScanReports.updateStats(app, 3, 3, 1, 0);
        Intent open = new Intent(app, ScanSummaryHistoryActivity.class).putExtra("scan_summary_risk_type", 1);
        ScanSummaryHistoryActivity history = Robolectric.buildActivity(ScanSummaryHistoryActivity.class, open).setup().get();
        ListView list = history.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        Intent detail = clickFirst(history, list);
        assertEquals(ScanSummaryDetailActivity.class.getName(), detail.getComponent().getClassName());
        Robolectric.buildActivity(ScanSummaryDetailActivity.class, detail).setup();
    }

    private static Intent clickFirst(Activity activity, ListView list) {
        View row = list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, list.getAdapter().getItemId(0));
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }
}
