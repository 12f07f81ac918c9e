/*
 * Prepares the chart and list data for an app-usage report screen, reading everything from the
 * shared ReportDataManager instance. loadUsage must run first. It reads the time frame from the
 * intent, fills the per-day bar values, the highlight markers and the usage list, and sums their
 * counts; the getters then expose that state. buildItems flattens a usage list into header and
 * detail rows. onCleared zeroes and empties what the view model holds when it ends.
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
import java.util.List;

import model.AppUsage;
import model.BankingRow;
import model.UsageDetail;

public class AppUsageViewModel extends AndroidViewModel {

    private final Context appContext;
    private int timeFrame;
    private int totalUsage;
    private int[] barValues;
    private int[] slotValues;
    private ArrayList<Highlight> usageEntries;
    private ArrayList<AppUsage> appUsages;

    public AppUsageViewModel(Application application) {
        super(application);
        appContext = getApplication();
    }

    /**
     * Zeroes each element in place, so the array object stays the same but holds only zeros; null
     * or empty arrays are skipped.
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


    public ArrayList<AppUsage> getAppUsages() {
        return appUsages;
    }

    public int getTimeFrame() {
        return timeFrame;
    }

    public int getTotalUsage() {
        return totalUsage;
    }

    public ArrayList<BarEntry> loadUsage(Intent intent) {
        // This screen defaults to type 1 (30 days), both with no intent and when the extra is
        // absent.
        timeFrame = 1;
        if (intent != null) {
            timeFrame = intent.getIntExtra("time_frame_type", 1);
        }
        ReportDataManager manager = ReportDataManager.getInstance(appContext);
        barValues = manager.getScanTotals(timeFrame);
        slotValues = manager.getScanThreatCounts(timeFrame);
        appUsages = manager.getPkgRecords(timeFrame);
        // Reset before summing so a repeated load does not accumulate; e.g. counts 3, 5 and 2 give
        // 10.
        totalUsage = 0;
        for (AppUsage app : appUsages) {
            totalUsage += app.getCount();
        }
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
        // One single-value stacked entry per day with x as the day index; barValues must hold at
        // least len values, e.g. type 2 gives x = 0..13.
        for (int i = 0; i < len; i++) {
            entries.add(new BarEntry(i, new float[]{barValues[i]}));
        }
        // The list is reused across loads, so a reference already returned by getUsageEntries sees
        // the new markers.
        if (null == usageEntries) {
            usageEntries = new ArrayList<>();
        } else {
            usageEntries.clear();
        }
        // Only slots with a positive value get a marker at x = slot index, y = value, on data set
        // 0; e.g. {0, 4, 0} yields one marker at (1, 4).
        for (int i = 0; i < slotValues.length; i++) {
            int v = slotValues[i];
            if (v > 0) {
                usageEntries.add(new Highlight(i, v, 0));
            }
        }
        return entries;
    }

    public ArrayList<BankingRow> buildItems(List<AppUsage> data) {
        // Null or empty input gives null, not an empty list.
        if (null == data || data.isEmpty()) {
            return null;
        }
        ArrayList<BankingRow> items = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            AppUsage usage = data.get(i);
            // Type 0 rows carry the usage and type 1 rows carry one detail, each header followed
            // directly by its own details, so A(d1, d2), B becomes A, d1, d2, B.
            BankingRow header = new BankingRow(0, usage, null);
            items.add(header);
            List<UsageDetail> details = usage.getDetails();
            if (details != null && !details.isEmpty()) {
                for (int j = 0; j < details.size(); j++) {
                    BankingRow detail = new BankingRow(1, null, details.get(j));
                    items.add(detail);
                }
            }
        }
        return items;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        clearArray(barValues);
        clearArray(slotValues);
        if (appUsages != null) {
            appUsages.clear();
        }
        if (usageEntries != null) {
            usageEntries.clear();
        }
    }
}
