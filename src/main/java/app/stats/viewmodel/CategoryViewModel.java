/*
 * Prepares the chart and list data for a category report screen from the ReportDataManager
 * instance. loadUsage reads the time frame, then fetches the full name list, per-name counts, a
 * per-name category map, per-day bar values, per-slot markers and the category list. It then
 * appends a count-only Category for every name missing from the map, so each listed name is
 * represented, and sums the total over the merged list. buildItems sorts each category's details
 * and flattens headers and details into rows; onCleared zeroes the arrays and empties the
 * collections.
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
import java.util.HashMap;
import java.util.List;

import model.Category;
import model.CategoryDetail;
import model.CategoryItem;

public class CategoryViewModel extends AndroidViewModel {

    private final Context appContext;
    private int timeFrame;
    private int totalUsage;
    private int[] barValues;
    private int[] slotValues;
    private ArrayList<Highlight> usageEntries;
    /**
     * Per-name counts, used only to seed the entries added for names without a category item.
     */
    private HashMap<String, Integer> countByName;
    /**
     * Keyed by name; decides which names already have a category in the list.
     */
    private HashMap<String, Category> categoryByName;
    private List<String> names;
    private ArrayList<Category> categories;

    /**
     * Writes zeros over the array in place; null or empty arrays are skipped.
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

    public CategoryViewModel(Application application) {
        super(application);
        appContext = getApplication();
    }

    public ArrayList<Highlight> getUsageEntries() {
        return usageEntries;
    }

    public void setTimeFrame(int timeFrame) {
    }

    public int getTimeFrame() {
        return timeFrame;
    }

    public int getTotalUsage() {
        return totalUsage;
    }

    public ArrayList<Category> getCategories() {
        return categories;
    }

    public ArrayList<BarEntry> loadUsage(Intent intent) {
        // Here the default is 3, the 7-day frame, both without an intent and without the extra.
        timeFrame = 3;
        if (intent != null) {
            timeFrame = intent.getIntExtra("time_frame_type", 3);
        }
        ReportDataManager manager = ReportDataManager.getInstance(appContext);
        names = manager.getCategories();
        countByName = manager.getKeyCountMap(timeFrame);
        categoryByName = manager.getWtpItemMap(timeFrame);
        barValues = manager.getWtpScanCounts(timeFrame);
        slotValues = manager.getWtpThreatCounts(timeFrame);
        categories = manager.getWtpItems(timeFrame);
        // add an empty entry for every name that has no category item yet
        for (String name : names) {
            // A name absent from the map gets a Category whose count comes from countByName, or 0
            // when the name is missing there or mapped to null; e.g. names {a, b}, map holding
            // only a, counts {b: 4} appends one Category with count 4.
            if (!categoryByName.containsKey(name)) {
                int count = 0;
                if (countByName.containsKey(name)) {
                    Integer integer = countByName.get(name);
                    count = integer != null ? integer : 0;
                }
                Category category = new Category(count, new ArrayList<CategoryDetail>());
                // Appends to the list returned by the manager, so that list must accept additions;
                // the new entry has an empty detail list.
                categories.add(category);
            }
        }
        // Summed after the merge, so the appended categories' counts are part of the total.
        totalUsage = 0;

        for (Category category : categories) {
                totalUsage += category.getCount();
        }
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
        ArrayList<BarEntry> entries = new ArrayList<>();
        // One stacked entry per day with x as the day index; barValues needs at least len
        // elements, e.g. 14 for type 2.
        for (int i = 0; i < len; i++) {
            entries.add(new BarEntry(i, new float[]{barValues[i]}));
        }
        // Reused rather than replaced, so a list already handed out by getUsageEntries reflects
        // this load.
        if (null == usageEntries) {
            usageEntries = new ArrayList<>();
        } else {
            usageEntries.clear();
        }
        // Markers only for positive slots, at x = slot index, y = value, data set 0; e.g. {2, 0}
        // yields one marker at (0, 2).
        for (int i = 0; i < slotValues.length; i++) {
            int v = slotValues[i];
            if (v > 0) {
                usageEntries.add(new Highlight(i, v, 0));
            }
        }
        return entries;
    }

    public ArrayList<CategoryItem> buildItems(List<Category> data) {
        // Null or empty input yields null.
        if (null == data || data.isEmpty()) {
            return null;
        }
        ArrayList<CategoryItem> items = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            Category category = data.get(i);
            // Type 0 is a header row holding the category; type 1 rows hold one detail each and
            // follow their header.
            CategoryItem header = new CategoryItem(0, category, null);
            items.add(header);
            List<CategoryDetail> details = category.getDetails();
            // Sorts the category's own detail list in place by CategoryDetail's natural order, so
            // the rows and the caller's data both end up in that order.
            if (details != null) {
                Collections.sort(details);
            }
            if (details != null && !details.isEmpty()) {
                for (int j = 0; j < details.size(); j++) {
                    CategoryItem detail = new CategoryItem(1,
                            null, details.get(j));
                    items.add(detail);
                }
            }
        }
        return items;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Zeroes the arrays and empties each collection in place, checking each for null since
        // loadUsage may never have run.
        clearArray(barValues);
        clearArray(slotValues);
        if (categories != null) {
            categories.clear();
        }
        if (countByName != null) {
            countByName.clear();
        }
        if (categoryByName != null) {
            categoryByName.clear();
        }
        if (names != null) {
            names.clear();
        }
        if (usageEntries != null) {
            usageEntries.clear();
        }
    }
}
