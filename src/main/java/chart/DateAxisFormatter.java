/*
 * Builds the day labels for a chart x axis covering the last 7, 14 or 30 days up to today, and
 * returns them by bar index. The constructor runs a fixed sequence. First it loads short month
 * names and month lengths for the device locale. Next, the window's first day sets the starting
 * month and each index's day of month. Last, labels are built from those day numbers. Only the
 * first day of a new month carries its month name, and in the longer ranges only every other day
 * shows a number; formatValue just looks the finished labels up.
 */
package chart;

import android.content.Context;
import android.os.Build;
import android.os.LocaleList;
import android.util.SparseArray;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import pelterio.ValueFormatter;

public class DateAxisFormatter extends ValueFormatter {
    /**
     * Captured once at construction; it is both the last day of the window and the source of the
     * year used for February's length.
     */
    private final long now;
    private final int dayRange;
    private final Context context;
    private String[] yearParts;
    private String[] labels;
    /**
     * Day of month for each bar index, parallel to labels.
     */
    private int[] dayNumbers;
    /**
     * Static, so it is shared by every instance and rewritten by each construction; keys run 1 to
     * 12.
     */
    private static final SparseArray<String> monthNames = new SparseArray<>();
    /**
     * Keyed by the localized short month name rather than by number, so lookups go through
     * monthNames first.
     */
    private static final HashMap<String, Integer> monthDays = new HashMap<>();
    /**
     * 1-based month of the first day in the window; later months are reached through wrapMonth.
     */
    private int currentMonth;
    /**
     * 0, 1 or 2 for 7, 14 or 30 days; any other day count leaves it at 0 and is treated as a week.
     */
    private int rangeType;

    public DateAxisFormatter(Context context, int days) {
        dayRange = days;
        now = System.currentTimeMillis();
        this.context = context;
        // Order matters: initDateRange looks month lengths up in the maps filled here, and
        // buildLabels reads the day numbers it produces.
        initialize();
        initDateRange();
        buildLabels();
    }

    private void buildLabels(){
        // Nothing to label if the range was never set up.
        if(dayNumbers == null ||  dayNumbers.length == 0) return;
        switch (rangeType){
            case 0:
                buildWeekLabels();
            break;
            case 1:
                buildFortnightLabels();
            break;
            case 2:
               buildMonthlyLabels();
            break;
        }
    }

    private void loadMonthNames(){
        Locale currLocale = currentLocale();
        // With no locale the static maps are left as they were.
        if(currLocale == null) return;
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM",currLocale);
        for(int i = 0;i < 12;i++){
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.MONTH, i);
                // Day 1 keeps a current day such as the 31st from rolling a shorter month into the
                // next one when the time is resolved.
                cal.set(Calendar.DAY_OF_MONTH, 1);
                monthNames.put(i+1,dateFormat.format(cal.getTime()));
        }
        monthDays.put(monthNames.get(1),31);
        boolean isLeapYear = isLeapYear();
        // February's length follows the leap status of the current year.
        monthDays.put(monthNames.get(2),isLeapYear ? 29 : 28);
        monthDays.put(monthNames.get(3),31);
        monthDays.put(monthNames.get(4),30);
        monthDays.put(monthNames.get(5),31);
        monthDays.put(monthNames.get(6),30);
        monthDays.put(monthNames.get(7),31);
        monthDays.put(monthNames.get(8),31);
        monthDays.put(monthNames.get(9),30);
        monthDays.put(monthNames.get(10),31);
        monthDays.put(monthNames.get(11),30);
        monthDays.put(monthNames.get(12),31);
    }

    /**
     * Uses the first configured locale on Android N and later, and the single legacy locale field
     * before that; may return null.
     */
    private Locale currentLocale() {
        Locale currLocale = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList locales = context.getResources().getConfiguration().getLocales();
            if (locales != null)
                currLocale = locales.get(0);
        }else {
            currLocale = context.getResources().getConfiguration().locale;
        }
        return currLocale;
    }

    /**
     * Maps a positive month count into 1..12: 13 gives 1, 14 gives 2, 12 stays 12.
     */
    private int wrapMonth(int month){
        int result = month % 12;
        return (result == 0 ? 12: result);
    }

    private void initDateRange(){
        long start = 0;
        int range = 0;

        // Day counts other than 7, 14 and 30 fall through with rangeType unchanged.
        switch (dayRange){
            case 7:
                rangeType = 0;
                break;
            case 14:
                rangeType = 1;
                break;
            case 30:
                rangeType = 2;
                break;

        }

        switch (rangeType){
            case 0:
                // Going back range minus one days makes the window end today: a 7-day window
                // starts 6 days ago.
                start = now - (6 * 24 * 60 * 60 * 1000L);
                range = 7;
                dayNumbers = new int[range];
                labels = new String[range];
                break;
            case 1:
                start = now - (13 * 24 * 60 * 60 * 1000L);
                range = 14;
                dayNumbers = new int[range];
                labels = new String[range];
                break;
            case 2:
                start = now - (29 * 24 * 60 * 60 * 1000L);
                range = 30;
                dayNumbers = new int[range];
                labels = new String[range];
                break;
                default:
                    start = now - (6 * 24 * 60 * 60 * 1000L);
                    range = 7;
                    dayNumbers = new int[range];
                    labels = new String[range];
                    break;
        }
        // The US locale keeps the digits and separators fixed, so the split and parse below work.
        String fmt = new SimpleDateFormat("yyyy-MM-dd",Locale.US).format(new Date(start));
        if(fmt == null || fmt.isEmpty()) return;
        String[] parts = fmt.split("-");
        if(parts == null || parts.length != 3) return;
        String s_day = parts[2];
        String s_month = parts[1];
        int dayNum = Integer.parseInt(s_day);
        currentMonth = Integer.parseInt(s_month);
        // Lengths of the starting month and the one after it; a window reaches a third month only
        // when the second is short.
        int prevDays = monthDays.get(monthNames.get(currentMonth));
        int nextDays = monthDays.get(monthNames.get(wrapMonth(currentMonth+1)));
        // Day numbers wrap past each month end. Starting on day 28 of a 31-day month, 7 days give
        // 28, 29, 30, 31, 1, 2, 3. Starting on day 31 before a 28-day month, 30 days give 31,
        // 1..28, then 60 - 31 - 28 = 1 in the third month.
        for(int i = 0; i < range;i++){
            int temp = dayNum + i;
            if(temp <= prevDays){
                dayNumbers[i] = temp;
            }else if(temp <= prevDays + nextDays){
                dayNumbers[i] = temp - prevDays;
            }else {
                dayNumbers[i] = temp - prevDays - nextDays;
            }
        }

    }

    /**
     * Labels a 14-day window: the smallest day number gets its month name, and the other indices
     * alternate between a two-digit day and a blank, sharing parity with that month label.
     */
    private void buildFortnightLabels() {
        int minimumDay = dayNumbers[0];
        int minimumDayIndex = 0;
        for (int i = 0; i < dayNumbers.length; i++) {
            // Using >= picks the last index holding the minimum, which matters when two indices
            // hold day 1.
            if (minimumDay >= dayNumbers[i]) {
                minimumDay = dayNumbers[i];
                minimumDayIndex = i;
            }
        }
        boolean isEven = false;
        // True only when the month change sits at an odd index; then odd indices show days and
        // even ones are blank, otherwise the reverse. Starting on day 25 of a 31-day month, day 1
        // falls at index 7, so indices 1, 3, 5 show 26, 28, 30 and index 7 shows 01 with the next
        // month.
        boolean minimumInOdd = minimumDay == 1 && minimumDayIndex % 2 == 1;
        for (int i = 0; i < labels.length; i++) {
            if(minimumDayIndex == i){
                // Index 0 means the window never left its starting month; any other position is
                // the first day of the next month.
                if(i == 0){
                    labels[i] = formatDayNumber(dayNumbers[i])+"\n"+monthNames.get(currentMonth);
                }else {
                    labels[i] = formatDayNumber(dayNumbers[i])+"\n"+monthNames.get(wrapMonth(currentMonth+1));
                }
            }else {
                isEven = i % 2 == 0;
                if(minimumInOdd && !isEven || (!minimumInOdd && isEven)){
                    labels[i] = ""+formatDayNumber(dayNumbers[i]);
                }else {
                    labels[i] = "";
                }
            }
        }

    }

    /**
     * Labels a 30-day window, which can hold zero, one or two first-of-month days; that count
     * picks among three schemes that share the alternating rule used for 14 days.
     */
    private void buildMonthlyLabels() {
        int minimumDay = dayNumbers[0];
        int minimumDayIndex = 0;
        int firstOneIndex = -1, secondOneIndex = -1;
        int oneCount = 0;
        boolean isEven;
        for (int i = 0; i < dayNumbers.length; i++) {
            // Records at most the first two indices holding day 1.
            if (dayNumbers[i] == 1 && (firstOneIndex == -1 || secondOneIndex == -1)){
                oneCount ++;
                if(firstOneIndex == -1){
                    firstOneIndex = i;
                }else {
                    secondOneIndex = i;
                }
            }
            if (minimumDay >= dayNumbers[i]) {
                minimumDay = dayNumbers[i];
                minimumDayIndex = i;
            }
        }

        // No month change: the days only rise, so the minimum is at index 0 and is named with the
        // starting month.
        if(oneCount == 0){
            boolean minimumInOdd = minimumDay == 1 && minimumDayIndex % 2 == 1;
            for (int i = 0; i < labels.length; i++) {
                if(minimumDayIndex == i){
                    labels[i] = formatDayNumber(dayNumbers[i])+"\n"+monthNames.get(currentMonth);
                }else {
                    isEven = i % 2 == 0;
                    if(minimumInOdd && !isEven || (!minimumInOdd && isEven)){
                        labels[i] = ""+formatDayNumber(dayNumbers[i]);
                    }else {
                        labels[i] = "";
                    }
                }
            }
            return;
        }

        // One month change is labelled exactly as in the 14-day scheme.
        if(oneCount == 1){
            boolean minimumInOdd = minimumDay == 1 && minimumDayIndex % 2 == 1;
            for (int i = 0; i < labels.length; i++) {
                if(minimumDayIndex == i){
                    if(i == 0){
                        labels[i] = formatDayNumber(dayNumbers[i])+"\n"+monthNames.get(currentMonth);
                    }else {
                        labels[i] = formatDayNumber(dayNumbers[i])+"\n"+monthNames.get(wrapMonth(currentMonth+1));
                    }
                }else {
                    isEven = i % 2 == 0;
                    if(minimumInOdd && !isEven || (!minimumInOdd && isEven)){
                        labels[i] = ""+formatDayNumber(dayNumbers[i]);
                    }else {
                        labels[i] = "";
                    }
                }
            }
            return;
        }

        if(oneCount == 2){
                // With two day-1 entries the later one wins the minimum. If the window starts on
                // the 1st, that later 1 belongs to the next month; otherwise it belongs to the
                // month after, named with currentMonth + 2. Starting on day 31 before a 28-day
                // month puts ones at 1 and 29: index 29 gets the third month and index 1 shows a
                // plain 01.
                boolean isFrontBacked = firstOneIndex == 0;
                boolean minimumInOdd = minimumDay == 1 && minimumDayIndex % 2 == 1;
                for (int i = 0; i < labels.length; i++) {
                    if(isFrontBacked){
                        if(minimumDayIndex == i){
                            if(i == 0){
                                labels[i] = formatDayNumber(dayNumbers[i])+"\n"+monthNames.get(currentMonth);
                            }else {
                                labels[i] = formatDayNumber(dayNumbers[i])+"\n"+monthNames.get(wrapMonth(currentMonth+1));
                            }
                        }else {
                            isEven = i % 2 == 0;
                            if(minimumInOdd && !isEven || (!minimumInOdd && isEven)){
                                labels[i] = ""+formatDayNumber(dayNumbers[i]);
                            }else {
                                labels[i] = "";
                            }
                        }
                    }else {
                        if(minimumDayIndex == i){
                            labels[i] = formatDayNumber(dayNumbers[i])+"\n"+monthNames.get(wrapMonth(currentMonth+2));
                        }else {
                            isEven = i % 2 == 0;
                            if(minimumInOdd && !isEven || (!minimumInOdd && isEven)){
                                labels[i] = ""+formatDayNumber(dayNumbers[i]);
                            }else {
                                labels[i] = "";
                            }
                        }
                    }
                }
        }
    }

    /**
     * Labels every day of a 7-day window with its two-digit number and adds the month name only at
     * the smallest day: index 0 when the week stays in one month, otherwise the first day of the
     * next month.
     */
    private void buildWeekLabels() {
        int minimumDay = dayNumbers[0];
        int minimumDayIndex = 0;
        for (int i = 0; i < dayNumbers.length; i++) {
            if (minimumDay >= dayNumbers[i]) {
                minimumDay = dayNumbers[i];
                minimumDayIndex = i;
            }
        }

        for (int i = 0; i < labels.length; i++) {
            if (minimumDayIndex == i) {
                if(minimumDayIndex == 0){
                    labels[i] = formatDayNumber(dayNumbers[i])+"\n"+monthNames.get(currentMonth);
                }else {
                    labels[i] = formatDayNumber(dayNumbers[i])+"\n"+monthNames.get(wrapMonth(currentMonth+1));
                }
            }else {
                labels[i] = ""+formatDayNumber(dayNumbers[i]);
            }
        }
    }

    /**
     * Pads 1 to 9 to two digits, so 5 gives 05; other values are printed as they are.
     */
    private String formatDayNumber(final int day){
        return (day > 0 && day < 10 ) ? "0"+day : day+"";
    }

    private void initialize() {
        loadMonthNames();
    }

    /**
     * Reads the year of now and applies the Gregorian rule: divisible by 4 and not by 100, or
     * divisible by 400. Returns false if the formatted date does not split into three parts.
     */
    private boolean isLeapYear(){
        boolean isLeapYear = false;
        String dateStr = new SimpleDateFormat("yyyy-MM-dd",Locale.US).format(new Date(now));
        if(dateStr == null || dateStr.isEmpty()) return isLeapYear;
        yearParts = dateStr.split("-");
        if(yearParts == null || yearParts.length != 3) return isLeapYear;
        int year = Integer.parseInt(yearParts[0]);
        isLeapYear = ((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0);
        return isLeapYear;
    }

    @Override
    public String formatValue(float value) {
        String str = "";
        if(labels == null || labels.length == 0) return str;
        int idx = (int)value;
        switch (rangeType){
            case 0:
                if(idx < labels.length){
                    str = labels[idx];
                }
            break;
            case 1:
            case 2:
                if(idx < labels.length){
                    str = labels[idx];
                }
                break;
        }
        return str;
    }
}
