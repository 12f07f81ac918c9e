/*
 * Builds the data for a five-part stacked daily bar chart and a four-slot summary across a 7, 14
 * or 30 day range set by setRangeDays, which starts at 30. loadRecords turns daily stats into bar
 * entries. buildSummary pairs per-slot totals and extra counts with whether each related feature
 * is on. syncTracker reloads the same totals and logs part of them with the last and current
 * report times. The isSummary flag swaps stored data for zero-filled arrays of the same length.
 * rangeDays sets both the frame type passed to the manager and the number of bars, and
 * buildSummary and syncTracker both record that type in scaleIndex.
 */
package app.stats.viewmodel;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.AndroidViewModel;

import app.report.ChartSlotOrder;
import app.report.ReportDataManager;

import app.shortcut.ShortcutHelper;

import app.util2.PermissionHelper;

import com.github.mikephil.charting.data.BarEntry;
import com.pelsavio.tmmssuite.service.ECScheduler;
import com.pelsavio.tmmssuite.service.LicensePreferences;
import com.pelsavio.tmmssuite.tracker.FireBaseTracker;

import java.util.ArrayList;
import java.util.Date;

import model.DailyStat;

import util.DeviceUtils;

public class ScoreChartViewModel extends AndroidViewModel {

    /**
     * Not final because onCleared sets it to null.
     */
    private Context appContext;
    /**
     * Set once to 0 in the constructor and exposed by getKind.
     */
    private final int kind;
    /**
     * Days shown; maps to the manager's frame type (7 to 3, 14 to 2, 30 to 1) and is the bar count
     * in loadRecords.
     */
    private int rangeDays;
    /**
     * Frame type (3, 2 or 1) last used by buildSummary or syncTracker; stays 0 until one of them
     * runs with a matching range.
     */
    private int scaleIndex;
    private DailyStat[] dayRecords;
    private int[] values;
    private int[] counts;


    public ScoreChartViewModel(Application application) {
        super(application);
        rangeDays = 30;
        kind = 0;
        appContext = getApplication();
    }

    /**
     * Puts a fresh default DailyStat in every slot, so the segment reads in loadRecords find an
     * object at each index.
     */
    private void fillRecords(DailyStat[] array) {
        if (null == array || array.length == 0) {
            return;
        }
        int size = array.length;
        for (int i = 0; i < size; i++) {
            array[i] = new DailyStat();
        }
    }

    private void clearArray(int[] array) {
        if (null == array || array.length == 0) {
            return;
        }
        int size = array.length;
        for (int i = 0; i < size; i++) {
            array[i] = 0;
        }
    }

    /**
     * Nulls each reference so the held records are released; the array itself remains.
     */
    private void clearObjects(Object[] array) {
        if (null == array || array.length == 0) {
            return;
        }
        int size = array.length;
        for (int i = 0; i < size; i++) {
            array[i] = null;
        }
    }

    public int getRangeDays() {
        return rangeDays;
    }

    public int getKind() {
        return kind;
    }

    public int getScaleIndex() {
        return scaleIndex;
    }

    public ArrayList<BarEntry> loadRecords(boolean isSummary) {
        ArrayList<BarEntry> BarEntrys = new ArrayList<>();
        ReportDataManager manager = ReportDataManager.getInstance(appContext);
        // time frame type: 3 = 7 days, 2 = 14 days, 1 = 30 days
        switch (rangeDays) {
            case 7:
                // Summary mode yields a zero state: new default records of the range length
                // instead of stored stats.
                if (isSummary) {
                    dayRecords = new DailyStat[7];
                    fillRecords(dayRecords);
                } else {
                    dayRecords = manager.getDailyStats(3);
                }
                break;
            case 14:
                if (isSummary) {
                    dayRecords = new DailyStat[14];
                    fillRecords(dayRecords);
                } else {
                    dayRecords = manager.getDailyStats(2);
                }
                break;
            case 30:
                if (isSummary) {
                    dayRecords = new DailyStat[30];
                    fillRecords(dayRecords);
                } else {
                    dayRecords = manager.getDailyStats(1);
                }
                break;
            default:
                break;
        }
        // Loops rangeDays times, so dayRecords must hold at least that many records; a range other
        // than 7, 14 or 30 matches no case and leaves dayRecords as it was.
        for (int i = 0; i < rangeDays; i++) {
            DailyStat record = dayRecords[i];
            // Each entry stacks five values, a constant 0 first and then that day's four segments;
            // e.g. segments 2, 0, 1, 3 give {0, 2, 0, 1, 3}.
            float total = 0.0F;
            BarEntry entry = new BarEntry(i, new float[]{total,
                    record.getFirstSegment(), record.getSecondSegment(),
                    record.getThirdSegment(), record.getFourthSegment()});
            BarEntrys.add(entry);
        }
        return BarEntrys;
    }

    public ArrayList<ChartSlotOrder> buildSummary(boolean isSummary) {
        ReportDataManager manager = ReportDataManager.getInstance(appContext);
        switch (rangeDays) {
            case 7:
                // Summary mode uses new int arrays, so every slot shows 0 for both value and
                // count.
                if (isSummary) {
                    values = new int[7];
                    counts = new int[7];
                } else {
                    values = manager.getTotalCounts(3);
                    counts = manager.getDayExtraCounts(3);
                }
                scaleIndex = 3;
                break;
            case 14:
                if (isSummary) {
                    values = new int[14];
                    counts = new int[14];
                } else {
                    values = manager.getTotalCounts(2);
                    counts = manager.getDayExtraCounts(2);
                }
                scaleIndex = 2;
                break;
            case 30:
                if (isSummary) {
                    values = new int[30];
                    counts = new int[30];
                } else {
                    values = manager.getTotalCounts(1);
                    counts = manager.getDayExtraCounts(1);
                }
                scaleIndex = 1;
                break;
            default:
                break;
        }
        // Slots read indexes 0 to 3 of values and counts, so both arrays need at least four
        // elements; each flag is read from device state at call time.
        ChartSlotOrder slot0 = new ChartSlotOrder(0,
                values[0], counts[0],
                DeviceUtils.isRealtimeScanEnabled(appContext));
        ChartSlotOrder slot1 = new ChartSlotOrder(1,
                values[1], counts[1],
                DeviceUtils.isPrivacyCheckEnabled(appContext));
        // The third slot is on only when web threats are supported and browser accessibility is
        // enabled.
        ChartSlotOrder slot2 = new ChartSlotOrder(2,
                values[2], counts[2],
                DeviceUtils.isWebThreatSupported() && PermissionHelper.isBrowserAccessibilityEnabled());
        ChartSlotOrder slot3 = new ChartSlotOrder(3,
                values[3], counts[3],
                ShortcutHelper.isShortcutEnabled(appContext));

        // List order is fixed at slots 0, 1, 2, 3 whatever the flags are.
        ArrayList<ChartSlotOrder> items = new ArrayList<>();
        items.add(slot0);
        items.add(slot1);
        items.add(slot2);
        items.add(slot3);
        return items;
    }

    /**
     * Takes effect on the next load call; only 7, 14 and 30 match a case in the loaders.
     */
    public void setRangeDays(int days) {
        rangeDays = days;
    }

    public void syncTracker() {
        ReportDataManager manager = ReportDataManager.getInstance(appContext);
        // Same range mapping as buildSummary, but always from stored data with no summary mode.
        switch (rangeDays) {
            case 7:
                values = manager.getTotalCounts(3);
                counts = manager.getDayExtraCounts(3);
                scaleIndex = 3;
                break;
            case 14:
                values = manager.getTotalCounts(2);
                counts = manager.getDayExtraCounts(2);
                scaleIndex = 2;
                break;
            case 30:
                values = manager.getTotalCounts(1);
                counts = manager.getDayExtraCounts(1);
                scaleIndex = 1;
                break;
            default:
                break;                        
        }
        // The last report time comes from license preferences and the current time is now; both
        // are passed through ECScheduler.formatTime before logging.
        long lastTime = LicensePreferences.getInstance(appContext).getLastMonthlyReportTime();
        long currTime = new Date().getTime();
        // Logged as a manual report; values[0], counts[0], values[1], counts[1] and counts[2] are
        // sent, while values[2] and the slot 3 figures are not.
        boolean isManual = true;
        FireBaseTracker.getInstance(appContext).logMonthlyReport(isManual,
                values[0], counts[0],
                values[1], counts[1],
                counts[2],
                ECScheduler.formatTime(lastTime),
                ECScheduler.formatTime(currTime));
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Drops the context and releases or zeroes the held arrays when the view model ends.
        appContext = null;
        clearObjects(dayRecords);
        clearArray(values);
        clearArray(counts);
    }
}
