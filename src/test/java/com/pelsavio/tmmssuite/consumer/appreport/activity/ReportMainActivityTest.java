/*
 * Drives the report screen under Robolectric against eight records written on known days. It
 * checks the stacked bar chart and the summary cards for the default 30-day period and again after
 * choosing 7 and 14 days, and checks that each card opens its own detail activity. setUp clears
 * the process-wide stores and writes the records. Each test then builds the activity and waits in
 * awaitGenerate before reading views. The helpers lay the RecyclerView out so its rows exist, read
 * position 0 as the chart header and the positions from 1 as the cards, and drive the period popup
 * through its menu rows.
 */
package com.pelsavio.tmmssuite.consumer.appreport.activity;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportMainActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The stores are singletons that would otherwise still hold an earlier test's Application
        // and rows, so they are cleared before any record is written.
        ReportRecords.resetStores();
        // threat scans today, 3 and 10 days ago; a privacy scan 2 days ago; blocks 1 and 20 days
        // ago; Pay Guard launches today and 12 days ago
        ReportRecords.scan(app, 0, 1, 3, 40, 1);
        ReportRecords.scan(app, 3, 1, 1, 5, 0);
        ReportRecords.scan(app, 10, 1, 3, 100, 2);
        ReportRecords.scan(app, 2, 2, 2, 7, 1);
        ReportRecords.block(app, 1, 0, "http://bad.example/a");
        ReportRecords.block(app, 20, 2, "http://bad.example/b");
        ReportRecords.launch(app, 0, "l1", "jp.bank.app", 0, 0);
        ReportRecords.launch(app, 12, "l2", "jp.bank.app", 1, 1);
    }

    /**
     * Measuring and laying out at a fixed 1080 by 4000 makes the RecyclerView bind and attach its
     * rows; findViewByPosition returns null for rows that were never laid out.
     */
    static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /**
     * Position 0 is the chart header, so the cards start at 1, each read as "title: number", for
     * example "Privacy Scan: 7 apps checked".
     */
    private static List<String> cards(RecyclerView list) {
        laidOut(list);
        List<String> cards = new ArrayList<>();
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
            View card = list.getLayoutManager().findViewByPosition(i);
            cards.add(((TextView) card.findViewById(R.id.tv_card_title)).getText() + ": "
                    + ((TextView) card.findViewById(R.id.tv_activity_num)).getText());
        }
        return cards;
    }

    /**
     * Index day counts from the oldest bar, so the last index, days - 1, is today; in a 30-day
     * chart index 9 is 20 days ago. The entry count is asserted first, so a wrong period fails
     * here rather than as a bad index.
     */
    private static float[] bar(RecyclerView list, int day, int days) {
        BarChart chart = laidOut(list).getLayoutManager().findViewByPosition(0).findViewById(R.id.bar_chart);
        assertEquals(days, chart.getData().getDataSetByIndex(0).getEntryCount());
        return ((BarEntry) chart.getData().getDataSetByIndex(0).getEntryForIndex(day)).getYVals();
    }

    /** Taps the period picker, then the menu row of the given item in the popup it opens. */
    private static void pick(View picker, int itemId) {
        picker.performClick();
        // Runs what the click posted, so the popup exists before it is looked up.
        ShadowLooper.idleMainLooper();
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView rows = findList(popup.getContentView());
        // Every row whose menu item has the wanted id is clicked; the loop does not stop at the
        // first match.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((MenuItem) rows.getAdapter().getItem(i)).getItemId() == itemId) {
                rows.performItemClick(null, i, rows.getAdapter().getItemId(i));
            }
        }
        // Lets the chosen period's reload post its results before the caller reads the views.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Searches depth-first and returns the first ListView in the tree, or null when there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void showsTheChartAndCardsOfTheRecordsAndTheChosenPeriod() throws Exception {
        ReportMainActivity activity = Robolectric.buildActivity(ReportMainActivity.class).setup().get();
        ReportRecords.awaitGenerate(app);
        RecyclerView list = activity.findViewById(R.id.recycler_main);

        // 30 days by default: today's bar stacks Pay Guard 1 and 40 scanned files
        assertEquals("[0.0, 1.0, 0.0, 0.0, 40.0]", java.util.Arrays.toString(bar(list, 29, 30)));
        // Index 9 of 30 is 20 days ago, where the type-2 block is the only record, counted in the
        // third slot.
        assertEquals("[0.0, 0.0, 1.0, 0.0, 0.0]", java.util.Arrays.toString(bar(list, 9, 30)));
        // 145 = 40 + 5 + 100 from the three threat scans, all inside 30 days; both blocks and both
        // launches count as well.
        assertEquals("[Virus Scan: 145 files scanned, Privacy Scan: 7 apps checked, "
                + "Web Guard: 2 dangerous pages blocked, Pay Guard: 2 payment checks]", cards(list).toString());

        View picker = laidOut(list).getLayoutManager().findViewByPosition(0).findViewById(R.id.tv_picker);
        pick(picker, R.id.last_7_days);
        // Index 3 of 7 is 3 days ago, which holds the 5-file scan.
        assertEquals("[0.0, 0.0, 0.0, 0.0, 5.0]", java.util.Arrays.toString(bar(list, 3, 7)));
        // Only today's scan and the 3-day scan fall inside 7 days, giving 40 + 5 = 45; with one
        // block and one launch left, those cards switch to the singular.
        assertEquals("[Virus Scan: 45 files scanned, Privacy Scan: 7 apps checked, "
                + "Web Guard: 1 dangerous page blocked, Pay Guard: 1 payment check]", cards(list).toString());

        pick(picker, R.id.last_14_days);
        // Index 1 of 14 is 12 days ago. The launch recorded there with non-zero app and Wi-Fi
        // status still counts 1 in the same slot as today's launch.
        assertEquals("[0.0, 1.0, 0.0, 0.0, 0.0]", java.util.Arrays.toString(bar(list, 1, 14)));
        // The 10-day scan is back in range, giving 145, while the 20-day block stays out.
        assertEquals("[Virus Scan: 145 files scanned, Privacy Scan: 7 apps checked, "
                + "Web Guard: 1 dangerous page blocked, Pay Guard: 2 payment checks]", cards(list).toString());
    }

    @Test
    public void eachCardOpensItsDetailForThePeriod() throws Exception {
        ReportMainActivity activity = Robolectric.buildActivity(ReportMainActivity.class).setup().get();
        ReportRecords.awaitGenerate(app);
        RecyclerView list = laidOut(activity.findViewById(R.id.recycler_main));

        Class<?>[] details = {ReportDetailVirusScanActivity.class, ReportDetailPrivacyScanActivity.class,
                ReportDetailWtpActivity.class, ReportDetailPGMActivity.class};
        for (int i = 0; i < details.length; i++) {
            // Card i + 1 must open details[i]; getNextStartedActivity takes each started intent in
            // turn, so each click is matched to one intent.
            list.getLayoutManager().findViewByPosition(i + 1).performClick();
            Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
            assertEquals(details[i].getName(), started.getComponent().getClassName());
            // getIntExtra falls back to 0, so reading 1 shows the extra was set for the default
            // period.
            assertEquals(1, started.getIntExtra("time_frame_type", 0));
        }
    }
}
