/*
 * Shared timing values and a debug switch; MILLIS_PER_DAY is 60·60·24·1000 = 86,400,000.
 */
package com.pelsavio.billingsecurity.common;

public final class BillingConstants {
    public final static boolean DEBUG_ENABLED = false;

    public static final long MILLIS_PER_SECOND = 1000L;
    public static final long MILLIS_PER_DAY = 60 * 60 * 24 * MILLIS_PER_SECOND;

    public static final int APP_SCAN_INTERVAL_MILLIS = 600;
}
