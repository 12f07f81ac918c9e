package com.pelsavio.tmmssuite.license;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date arithmetic on the licence values, which hold dates as epoch milliseconds in text, and the
 * choice of the free-trial notice timing.
 */
public class LicenseUtil {

    /**
     * The free-trial notices: after activation, in the last week before expiry and after expiry.
     */
    public enum Timing {
        NOT_NECESSARY,
        DAY_0_AFTER_ACTIVATE,
        DAY_7_AFTER_ACTIVATE,
        DAY_14_AFTER_ACTIVATE,
        DAY_21_AFTER_ACTIVATE,
        DAY_7_BEFORE_EXPIRE,
        DAY_6_BEFORE_EXPIRE,
        DAY_5_BEFORE_EXPIRE,
        DAY_4_BEFORE_EXPIRE,
        DAY_3_BEFORE_EXPIRE,
        DAY_2_BEFORE_EXPIRE,
        DAY_1_BEFORE_EXPIRE,
        DAY_7_AFTER_EXPIRE,
        DAY_14_AFTER_EXPIRE
    }

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * True for a non-empty string of decimal digits.
     */
    public static boolean isNumeric(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Start of the local day that holds the given time.
     */
    public static long dayStart(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Whole calendar days from the day of {@code from} to the day of {@code to}: negative when
     * {@code to} lies before {@code from}.
     */
    public static long daysBetween(long from, long to) {
        // Rounded, so a daylight-saving day of 23 or 25 hours still counts as one day.
        return Math.round((dayStart(to) - dayStart(from)) / (double) DAY_MILLIS);
    }

    /**
     * Start of the local day of a numeric date value; -1 if the value is not numeric.
     */
    public static long parseDayStartMillis(String value) {
        if (!isNumeric(value)) {
            return -1;
        }
        return dayStart(Long.parseLong(value));
    }

    /**
     * An expiry date that is missing or not numeric counts as expired; otherwise the licence
     * expires at that moment.
     */
    public static boolean isExpired(String expiryDate) {
        if (!isNumeric(expiryDate)) {
            return true;
        }
        return System.currentTimeMillis() >= Long.parseLong(expiryDate);
    }

    /**
     * The date and time of a numeric date value, for logs; the value itself when not numeric.
     */
    public static String formatDate(String value) {
        if (!isNumeric(value)) {
            return String.valueOf(value);
        }
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date(Long.parseLong(value)));
    }

    /**
     * The day before the one of a numeric date value, as "yyyy/MM/dd": the last day of a licence
     * that expires at that value. An empty string when the value is not numeric.
     */
    public static String previousDay(String value) {
        if (!isNumeric(value)) {
            return "";
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Long.parseLong(value));
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(calendar.getTime());
    }

    /**
     * The notice due today, from the days left until expiry, the days since activation and the
     * days since expiry. A serial that is not numeric gives -1 for both the days left and the
     * days since expiry (a real date gives them opposite signs), and an activation date that is
     * not numeric gives -1 days since activation: both give NOT_NECESSARY. After
     * expiry, from 7 and 14 days on; before it, each of the last 7 days; otherwise the week
     * marks after activation.
     */
    public static Timing selectTiming(int daysLeft, int daysSinceActivation, int daysSinceExpiry) {
        if ((daysLeft == -1 && daysSinceExpiry == -1) || daysSinceActivation == -1) {
            return Timing.NOT_NECESSARY;
        }
        if (daysLeft <= 0) {
            if (daysSinceExpiry >= 14) {
                return Timing.DAY_14_AFTER_EXPIRE;
            } else if (daysSinceExpiry >= 7) {
                return Timing.DAY_7_AFTER_EXPIRE;
            }
            return Timing.NOT_NECESSARY;
        }
        switch (daysLeft) {
            case 1:
                return Timing.DAY_1_BEFORE_EXPIRE;
            case 2:
                return Timing.DAY_2_BEFORE_EXPIRE;
            case 3:
                return Timing.DAY_3_BEFORE_EXPIRE;
            case 4:
                return Timing.DAY_4_BEFORE_EXPIRE;
            case 5:
                return Timing.DAY_5_BEFORE_EXPIRE;
            case 6:
                return Timing.DAY_6_BEFORE_EXPIRE;
            case 7:
                return Timing.DAY_7_BEFORE_EXPIRE;
            default:
                break;
        }
        if (daysSinceActivation >= 21) {
            return Timing.DAY_21_AFTER_ACTIVATE;
        } else if (daysSinceActivation >= 14) {
            return Timing.DAY_14_AFTER_ACTIVATE;
        } else if (daysSinceActivation >= 7) {
            return Timing.DAY_7_AFTER_ACTIVATE;
        } else if (daysSinceActivation == 0) {
            return Timing.DAY_0_AFTER_ACTIVATE;
        }
        return Timing.NOT_NECESSARY;
    }
}
