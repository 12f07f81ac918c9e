package constraints;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Date and time texts of the history lists, reports and status screens, in the device's locale
 * and 12/24-hour setting.
 */
public final class DateFormatUtils {

    private DateFormatUtils() {
    }

    /** The numeric date only, for example 2026/12/15. */
    public static String formatShortDate(Context context, Date date) {
        return DateFormat.getDateFormat(context).format(date);
    }

    /** The time of day only, for example 14:05. */
    public static String formatTime(Context context, Date date) {
        return DateFormat.getTimeFormat(context).format(date);
    }

    /** The long date with the time, for the last scan on the dashboard. */
    public static String formatFullDateTime(Context context, Date date) {
        return DateFormat.getLongDateFormat(context).format(date) + " " + formatTime(context, date);
    }

    /** Abbreviated month, day, year and time, for the last pattern update. */
    public static String formatAbbreviatedDateTime(Context context, Date date) {
        return DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                        | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_TIME);
    }

    public static String formatSmartDate(Context context, long time) {
        return formatSmartDate(context, new Date(time));
    }

    /**
     * A log entry's time: the time alone for today, else the date and time, with the year only
     * when it is not the current year.
     */
    public static String formatSmartDate(Context context, Date date) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        boolean sameYear = now.get(Calendar.YEAR) == then.get(Calendar.YEAR);
        if (sameYear && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
            return formatTime(context, date);
        }
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
        flags |= sameYear ? DateUtils.FORMAT_NO_YEAR : DateUtils.FORMAT_SHOW_YEAR;
        return DateUtils.formatDateTime(context, date.getTime(), flags);
    }
}
