/*
 * Checks LicenseUtil's date arithmetic without Robolectric, since nothing here touches Android.
 * Expiry values are millisecond timestamps written as strings, and a value that does not parse as
 * one counts as expired. The calendars are built in the default time zone, so day counts and the
 * formatted previous day follow local calendar days rather than 24-hour spans. selectTiming takes
 * days left, days since activation and days since expiry, and picks a notice moment or none.
 */
package com.pelsavio.tmmssuite.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelsavio.tmmssuite.license.LicenseUtil.Timing;

import org.junit.Test;

import java.util.Calendar;

public class LicenseUtilTest {
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void expiryDatesInThePastOrUnreadableCountAsExpired() {
        long now = System.currentTimeMillis();
        assertTrue(LicenseUtil.isExpired(String.valueOf(now - 1000)));
        assertFalse(LicenseUtil.isExpired(String.valueOf(now + DAY)));
        assertTrue(LicenseUtil.isExpired(null));
        assertTrue(LicenseUtil.isExpired(""));
        // A date written as text is not a millisecond count, so even a future date counts as
        // expired.
        assertTrue(LicenseUtil.isExpired("2030-01-01"));
    }

    @Test
    public void daysAreCountedBetweenCalendarDays() {
        Calendar from = Calendar.getInstance();
        // From 23:30 on 10 March to 00:15 on 13 March is under 25 hours past two days, yet
        // daysBetween counts three calendar days. Reversed, it gives -3.
        from.set(2026, Calendar.MARCH, 10, 23, 30, 0);
        Calendar to = Calendar.getInstance();
        to.set(2026, Calendar.MARCH, 13, 0, 15, 0);
        assertEquals(3, LicenseUtil.daysBetween(from.getTimeInMillis(), to.getTimeInMillis()));
        assertEquals(-3, LicenseUtil.daysBetween(to.getTimeInMillis(), from.getTimeInMillis()));
    }

    @Test
    public void theMaskedDateIsTheLastDayBeforeExpiry() {
        Calendar expiry = Calendar.getInstance();
        expiry.set(2026, Calendar.APRIL, 1, 10, 0, 0);
        // An expiry on 1 April at 10:00 formats as the day before, 2026/03/31. A value that is not
        // a number gives an empty string.
        assertEquals("2026/03/31", LicenseUtil.previousDay(String.valueOf(expiry.getTimeInMillis())));
        assertEquals("", LicenseUtil.previousDay("N/A"));
    }

    @Test
    public void timingFollowsActivationAndExpiry() {
        // days left, days since activation, days since expiry
        assertEquals(Timing.DAY_0_AFTER_ACTIVATE, LicenseUtil.selectTiming(30, 0, -30));
        // Day 2 after activation falls between notice points, so no notice is chosen.
        assertEquals(Timing.NOT_NECESSARY, LicenseUtil.selectTiming(28, 2, -28));
        assertEquals(Timing.DAY_7_AFTER_ACTIVATE, LicenseUtil.selectTiming(23, 7, -23));
        assertEquals(Timing.DAY_21_AFTER_ACTIVATE, LicenseUtil.selectTiming(9, 21, -9));
        assertEquals(Timing.DAY_7_BEFORE_EXPIRE, LicenseUtil.selectTiming(7, 23, -7));
        assertEquals(Timing.DAY_1_BEFORE_EXPIRE, LicenseUtil.selectTiming(1, 29, -1));
        // On the expiry day itself, with 0 days left, no notice is chosen.
        assertEquals(Timing.NOT_NECESSARY, LicenseUtil.selectTiming(0, 30, 0));
        assertEquals(Timing.DAY_7_AFTER_EXPIRE, LicenseUtil.selectTiming(-7, 37, 7));
        // Twenty days past expiry still selects the 14-day notice.
        assertEquals(Timing.DAY_14_AFTER_EXPIRE, LicenseUtil.selectTiming(-20, 50, 20));
        // No readable dates on the device: no notice.
        assertEquals(Timing.NOT_NECESSARY, LicenseUtil.selectTiming(-1, -1, -1));
    }
}
