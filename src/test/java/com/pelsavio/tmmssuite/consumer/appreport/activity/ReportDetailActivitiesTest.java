/*
 * Seeds the report stores with scan, block and launch records spread over the last three weeks and
 * builds the report data once. Each test then opens a report detail page for a time frame and
 * reads back the head row's title and bar chart. The helpers form one path: open builds the page
 * with the frame extra and drains the main looper, head lays out the recycler and takes row 0, and
 * title and series read that row's views. Going by the expectations, frame 3 shows 7 days, frame 2
 * shows 14 and frame 1 shows 30.
 */
package com.pelsavio.tmmssuite.consumer.appreport.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.prefs2.AppPrefs;
import app.report.ReportDataManager;

@RunWith(RobolectricTestRunner.class)
public class ReportDetailActivitiesTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ReportRecords.resetStores();
        // Going by the expectations below, the first argument is how many days before today the
        // record falls and the fourth is the count it adds. The virus scans of days 0, 3 and 10
        // add 40, 5 and 100, so the week shows 45 and the month 145. The records with 2 as the
        // second argument are counted on the privacy page.
        ReportRecords.scan(app, 0, 1, 3, 40, 1);
        ReportRecords.scan(app, 3, 1, 1, 5, 0);
        ReportRecords.scan(app, 10, 1, 3, 100, 2);
        ReportRecords.scan(app, 2, 2, 2, 7, 1);
        ReportRecords.scan(app, 9, 2, 1, 3, 0);
        ReportRecords.block(app, 1, 0, "http://bad.example/a");
        ReportRecords.block(app, 0, 2, "http://bad.example/c");
        ReportRecords.block(app, 20, 2, "http://bad.example/b");
        ReportRecords.launch(app, 0, "l1", "jp.bank.app", 0, 0);
        ReportRecords.launch(app, 5, "l2", "jp.shop.app", 1, 1);
        ReportRecords.launch(app, 12, "l3", "jp.bank.app", 0, 0);
        ReportDataManager.getInstance(app).generate();
    }

    /**
     * Drains the main looper after setup, so work the page posts while building its list is done
     * before any view is read.
     */
    private static <T extends Activity> T open(Class<T> page, int timeFrame) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), page).putExtra("time_frame_type", timeFrame);
        T activity = Robolectric.buildActivity(page, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static View head(Activity activity) {
        // The list needs a layout pass before findViewByPosition can return the head row at
        // position 0.
        RecyclerView list = ReportMainActivityTest.laidOut(activity.findViewById(R.id.recycler_scan));
        return list.getLayoutManager().findViewByPosition(0);
    }

    private static String title(Activity activity) {
        return ((TextView) head(activity).findViewById(R.id.tv_title)).getText().toString();
    }

    /** The page's chart: its day count, then each day with a value, oldest first (day=value). */
    private static String series(Activity activity) {
        BarChart chart = head(activity).findViewById(R.id.bar_chart);
        int days = chart.getData().getDataSetByIndex(0).getEntryCount();
        List<String> values = new ArrayList<>();
        // Index 0 is the oldest day and the last index is today, so a record from d days ago lands
        // at days - 1 - d; in a 30-day chart, the scan from 10 days ago sits at 19.
        for (int i = 0; i < days; i++) {
            float v = ((BarEntry) chart.getData().getDataSetByIndex(0).getEntryForIndex(i)).getYVals()[0];
            // Zero days are left out, so the string lists only the days that hold a value.
            if (v != 0) {
                values.add(i + "=" + (int) v);
            }
        }
        return days + " days " + values;
    }

    @Test
    public void virusScanDetailShowsTheScansOfThePeriod() {
        // Only the scans of days 0 and 3 fall inside the week, giving 40 + 5 = 45 files at indices
        // 6 and 3; the 100-file scan of day 10 appears only in the month.
        ReportDetailVirusScanActivity week = open(ReportDetailVirusScanActivity.class, 3);
        assertEquals("45 files were scanned.", title(week));
        assertEquals("7 days [3=5, 6=40]", series(week));
        ReportDetailVirusScanActivity month = open(ReportDetailVirusScanActivity.class, 1);
        assertEquals("145 files were scanned.", title(month));
        assertEquals("30 days [19=100, 26=5, 29=40]", series(month));
    }

    @Test
    public void privacyScanDetailShowsTheChecksOfThePeriod() {
        ReportDetailPrivacyScanActivity week = open(ReportDetailPrivacyScanActivity.class, 3);
        assertEquals("7 apps checked", title(week));
        assertEquals("7 days [4=7]", series(week));
        // The privacy records of days 2 and 9 both fit in 14 days, giving 7 + 3 = 10 apps at
        // indices 11 and 4, while the week keeps only day 2.
        ReportDetailPrivacyScanActivity two = open(ReportDetailPrivacyScanActivity.class, 2);
        assertEquals("10 apps checked", title(two));
        assertEquals("14 days [4=3, 11=7]", series(two));
    }

    @Test
    public void wtpDetailShowsTheBlocksOfThePeriod() {
        ReportDetailWtpActivity week = open(ReportDetailWtpActivity.class, 3);
        assertEquals("2 dangerous pages were blocked.", title(week));
        assertEquals("7 days [5=1, 6=1]", series(week));
        ReportDetailWtpActivity month = open(ReportDetailWtpActivity.class, 1);
        assertEquals("3 dangerous pages were blocked.", title(month));
        // The blocks from days 0, 1 and 20 land at indices 29, 28 and 9 of the month; the week
        // holds only the first two.
        assertEquals("30 days [9=1, 28=1, 29=1]", series(month));
    }

    @Test
    public void payGuardDetailShowsTheLaunchChecksOfThePeriod() {
        ReportDetailPGMActivity week = open(ReportDetailPGMActivity.class, 3);
        assertEquals("2 payment checks", title(week));
        assertEquals("7 days [1=1, 6=1]", series(week));
        ReportDetailPGMActivity two = open(ReportDetailPGMActivity.class, 2);
        assertEquals("3 payment checks", title(two));
        // The launches from days 0, 5 and 12 land at indices 13, 8 and 1 of the two weeks; the
        // week drops day 12 and shows days 5 and 0 at 1 and 6.
        assertEquals("14 days [1=1, 8=1, 13=1]", series(two));
    }

    /**
     * Turning real-time scan back on from the page sits behind the licence check: with the
     * licence refused the bar tells of the expired licence and a tap opens no dialog.
     */
    @Test
    public void virusScanDetailOffersRealTimeScanOnlyBehindTheLicence() {
        // Turned off first, so the page offers to turn real-time scan back on.
        AppPrefs.getInstance(app).setRtScan(false);
        ReportDetailVirusScanActivity page = open(ReportDetailVirusScanActivity.class, 3);
        View alertBar = head(page).findViewById(R.id.perm_alert_bar);
        assertEquals(View.VISIBLE, alertBar.getVisibility());
        assertEquals(page.getString(R.string.license_expired),
                ((TextView) head(page).findViewById(R.id.alert_msg)).getText().toString());

        alertBar.performClick();
        ShadowLooper.idleMainLooper();
        // No dialog opened and the preference is still off, which shows that the tap stopped at
        // the licence check.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(AppPrefs.getInstance(app).isRtScan());
    }
}
