/*
 * Computes the next billing moment in Tokyo time, using a day of month and an hour read from
 * string resources.
 */
package app.util2;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import resources.ResourceIds;

public class BillingCycleCalculator {
    long computeNextDate(long previousDate, long now, int dayOfMonth, int hour) {
        // Drops the milliseconds so the comparison below matches candidates built with millisecond
        // zero.
        long previousDate2 = (previousDate / 1000) * 1000;
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        today.setTimeInMillis(now);
        today.set(5, dayOfMonth);
        today.set(11, hour);
        today.set(12, 0);
        today.set(13, 0);
        today.set(14, 0);
        long nextDate1 = today.getTimeInMillis();
        today.add(2, 1);
        long nextDate2 = today.getTimeInMillis();
        // If the previous date has already reached this month's slot (for a slot on the 25th at
        // 09:00, any time from then on), the same slot next month is returned.
        return previousDate2 >= nextDate1 ? nextDate2 : nextDate1;
    }

    public long getNextBillingDate(Context context, long currentDate) {
        return computeNextDate(currentDate, new Date().getTime(), Integer.valueOf(context.getString(ResourceIds.cycleDayOfMonth)), Integer.valueOf(context.getString(ResourceIds.cycleHourOfDay)));
    }
}
