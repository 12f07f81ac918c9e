/*
 * Prepares the chart and list data for a report built from the manager's privacy getters.
 * loadUsage reads the time frame (default 3), loads per-day bar values, per-slot markers, a totals
 * array and two PrivacyDetail lists, sorts both lists, and sets the total to the sum of the first
 * two totals. buildSeries must run after loadUsage, since it wraps those totals and lists into two
 * PrivacyItem groups. buildItems flattens groups into header, detail and footer rows; onCleared
 * drops the context and clears held data.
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

import model.PrivacyDetail;
import model.PrivacyItem;
import model.PrivacyRow;

import util.DeviceUtils;

public class TrafficStatsViewModel extends AndroidViewModel {

    private Context appContext;
    private int timeFrame;
    private int totalUsage;
    private int[] barValues;
    private int[] slotValues;
    /**
     * Read at indexes 0 and 1, one per session list; their sum is totalUsage.
     */
    private int[] totals;
    private ArrayList<Highlight> usageEntries;
    private ArrayList<PrivacyDetail> firstSessions;
    private ArrayList<PrivacyDetail> secondSessions;

    public TrafficStatsViewModel(Application application) {
        super(application);
        appContext = getApplication();
    }

    /**
     * Zeroes each element in place; null or empty arrays are skipped.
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
            timeFrame = intent.getIntExtra("time_frame_type", 3);
        }
        ReportDataManager manager = ReportDataManager.getInstance(appContext);
        barValues = manager.getPrivacyCounts(timeFrame);
        slotValues = manager.getPrivacyThreats(timeFrame);
        totals = manager.getRecentPrivacyTotals(timeFrame);
        firstSessions = manager.getRealtimeScans(timeFrame);
        secondSessions = manager.getManualScans(timeFrame);
        // Both lists are sorted in place by PrivacyDetail's natural order, so buildSeries passes
        // ordered lists to the groups.
        Collections.sort(firstSessions);
        Collections.sort(secondSessions);
        // Needs at least two totals; e.g. {5, 2} gives 7.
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
        // One stacked entry per day, with barValues needing at least len elements, e.g. 30 for
        // type 1.
        for (int i = 0; i < len; i++) {
            entries.add(new BarEntry(i, new float[]{barValues[i]}));
        }
        // Reused so that a list already returned by getUsageEntries shows the new markers.
        if (null == usageEntries) {
            usageEntries = new ArrayList<>();
        } else {
            usageEntries.clear();
        }
        // Positive slots only, at x = slot index, y = value, data set 0; e.g. {0, 0, 3} yields one
        // marker at (2, 3).
        for (int i = 0; i < slotValues.length; i++) {
            int v = slotValues[i];
            if (v > 0) {
                usageEntries.add(new Highlight(i, v, 0));
            }
        }
        return entries;
    }

    public ArrayList<PrivacyItem> buildSeries() {
        // The first group's flag is the privacy-check state at call time; the second group's is
        // always true. Each group receives the view model's own list reference.
        PrivacyItem item0 = new PrivacyItem(DeviceUtils.isPrivacyCheckEnabled(appContext),
                0,
                totals[0],
                firstSessions);
        PrivacyItem item1 = new PrivacyItem(true,
                1,
                totals[1],
                secondSessions);

        ArrayList<PrivacyItem> items = new ArrayList<>();
        items.add(item0);
        items.add(item1);
        return items;
    }

    public ArrayList<PrivacyRow> buildItems(List<PrivacyItem> data) {
        // Null or empty input yields null.
        if (null == data || data.size() == 0) {
            return null;
        }
        ArrayList<PrivacyRow> items = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            // Each group yields a type 0 header, its type 1 detail rows, then a type 2 row holding
            // the same group; e.g. a group with two details gives four rows.
            PrivacyRow header = new PrivacyRow(0, data.get(i), null);
            items.add(header);
            List<PrivacyDetail> details = data.get(i).getDetails();
            if (details != null && !details.isEmpty()) {
                for (int j = 0; j < details.size(); j++) {
                    PrivacyDetail child = details.get(j);
                    PrivacyRow detail = new PrivacyRow(1, null,
                            child);
                    items.add(detail);
                }
            }
            PrivacyRow count = new PrivacyRow(2, data.get(i), null);
            items.add(count);
        }
        return items;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Drops the context, zeroes the arrays and empties the first session list and the markers.
        appContext = null;
        clearArray(barValues);
        clearArray(slotValues);
        clearArray(totals);
        if (firstSessions != null) {
            firstSessions.clear();
        }
        if (usageEntries != null) {
            usageEntries.clear();
        }
    }
}
