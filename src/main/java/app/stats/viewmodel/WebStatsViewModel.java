/*
 * Prepares the chart and list data for a report built from the manager's virus and app-scan
 * getters. loadUsage reads the time frame (default 3), loads per-day bar values, per-slot markers,
 * a totals array and two AppScanRecord lists, sorts both lists, and sums the first two totals.
 * buildSeries depends on that state and wraps each total with its list into a DailySeries.
 * buildItems flattens series into header, detail and footer rows, and onCleared drops the context
 * and empties every held array and list.
 */
package app.stats.viewmodel;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.AndroidViewModel;

import app.report.ReportDataManager;

import com.github.mikephil.charting.highlight.Highlight;

import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import model.AppScanRecord;
import model.ChartItem;
import model.DailySeries;

import util.DeviceUtils;

public class WebStatsViewModel extends AndroidViewModel {

    private Context appContext;
    private int timeFrame;
    private int totalUsage;
    private int[] barValues;
    private int[] slotValues;
    /**
     * Indexes 0 and 1 pair with firstSessions and secondSessions in buildSeries and add up to
     * totalUsage.
     */
    private int[] totals;
    private ArrayList<Highlight> usageEntries;
    private ArrayList<AppScanRecord> firstSessions;
    private ArrayList<AppScanRecord> secondSessions;

    public WebStatsViewModel(Application application) {
        super(application);
        appContext = getApplication();
    }

    /**
     * Overwrites every element with 0 in place; null or empty arrays are skipped.
     */
    private void clearArray(int[] array) {
        if (null == array || array.length == 0) {
            return;
        }
        int len = array.length;
        for (int i = 0; i < len; i++) {
            array[i] = 0;
        }
    }

    public ArrayList<Highlight> getUsageEntries() {
        return usageEntries;
    }

    public int getTimeFrame() {
        return timeFrame;
    }

    public int getTotalUsage() {
        return totalUsage;
    }

    public ArrayList<BarEntry> loadUsage(Intent intent) {
        timeFrame = 3;
        if (intent != null) {
            timeFrame = intent.getIntExtra("time_frame_type",
                    3);
        }
        ReportDataManager manager = ReportDataManager.getInstance(appContext);
        barValues = manager.getVirusScanCounts(timeFrame);
        slotValues = manager.getVirusThreatCounts(timeFrame);
        totals = manager.getRecentVirusTotals(timeFrame);
        firstSessions = manager.getAppScanRecords(timeFrame);
        secondSessions = manager.getAppScanRecordsAlt(timeFrame);
        // Sorted in place by AppScanRecord's natural order, so the detail rows built from them
        // come out in that order.
        Collections.sort(firstSessions);
        Collections.sort(secondSessions);
        // Needs at least two totals; e.g. {4, 6} gives 10.
        totalUsage = totals[0] + totals[1];
        ArrayList<BarEntry> entries = new ArrayList<>();
        // time frame type: 1 = 30 days, 2 = 14 days, anything else = 7 days
        int len = 7;
        switch (timeFrame) {
            case 3:
                len = 7;
                break;
            case 2:
                len = 14;
                break;
            case 1:
                len = 30;
                break;
            default:
                break;
        }
        // One stacked entry per day; barValues must hold at least len values, e.g. 7 for type 3.
        for (int i = 0; i < len; i++) {
            entries.add(new BarEntry(i, new float[]{barValues[i]}));
        }
        // Reused so earlier references from getUsageEntries see this load's markers.
        if (null == usageEntries) {
            usageEntries = new ArrayList<>();
        } else {
            usageEntries.clear();
        }
        // Only positive slots become markers at x = slot index, y = value, data set 0; e.g. {1, 0}
        // yields one marker at (0, 1).
        for (int i = 0; i < slotValues.length; i++) {
            int v = slotValues[i];
            if (v > 0) {
                usageEntries.add(new Highlight(i, v, 0));
            }
        }
        return entries;
    }

    public ArrayList<DailySeries> buildSeries() {
        // The first series' flag is the realtime-scan state at call time and the second's is
        // always true; both hold the view model's own list references.
        DailySeries item0 = new DailySeries(DeviceUtils.isRealtimeScanEnabled(appContext),
                0,
                totals[0],
                firstSessions);
        DailySeries item1 = new DailySeries(true, 1,
                totals[1],
                secondSessions);
        ArrayList<DailySeries> items = new ArrayList<>();
        items.add(item0);
        items.add(item1);
        return items;
    }

    public ArrayList<ChartItem> buildItems(List<DailySeries> data) {
        // Null or empty input yields null.
        if (null == data || data.size() == 0) {
            return null;
        }
        ArrayList<ChartItem> items = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            // For each series: a type 0 header, then one type 1 row per record, then a type 2 row
            // with the same series, so a series with three records becomes five rows.
            ChartItem header = new ChartItem(0, data.get(i), null);
            items.add(header);
            List<AppScanRecord> details = data.get(i).getDetails();
            if (details != null && !details.isEmpty()) {
                for (int j = 0; j < details.size(); j++) {
                    AppScanRecord child = details.get(j);
                    ChartItem detail = new ChartItem(1, null, child);
                    items.add(detail);
                }
            }
            ChartItem count = new ChartItem(2, data.get(i), null);
            items.add(count);
        }
        return items;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Drops the context, zeroes all three arrays and empties both session lists and the
        // markers.
        appContext = null;
        clearArray(barValues);
        clearArray(slotValues);
        clearArray(totals);
        if (firstSessions != null) {
            firstSessions.clear();
        }
        if (secondSessions != null) {
            secondSessions.clear();
        }
        if (usageEntries != null) {
            usageEntries.clear();
        }
    }
}
