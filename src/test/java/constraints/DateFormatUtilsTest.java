package constraints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class DateFormatUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Date at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute);
        return c.getTime();
    }

    @Test
    public void shortDateAndTimeFollowTheLocale() {
        Date date = at(2024, Calendar.MARCH, 5, 14, 7);
        assertEquals("3/5/24", DateFormatUtils.formatShortDate(context, date));
        assertEquals("2:07 PM", DateFormatUtils.formatTime(context, date));
    }

    @Test
    public void smartDateShowsOnlyTheTimeForToday() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 9);
        today.set(Calendar.MINUTE, 30);
        assertEquals(DateFormatUtils.formatTime(context, today.getTime()),
                DateFormatUtils.formatSmartDate(context, today.getTime()));
        assertEquals(DateFormatUtils.formatSmartDate(context, today.getTime()),
                DateFormatUtils.formatSmartDate(context, today.getTimeInMillis()));
    }

    @Test
    public void smartDateOfAnEarlierYearCarriesTheYear() {
        String text = DateFormatUtils.formatSmartDate(context, at(2020, Calendar.JULY, 1, 8, 0));
        assertTrue(text, text.contains("2020"));
    }

    @Test
    public void fullAndAbbreviatedDateTimesCarryDateAndTime() {
        Date date = at(2024, Calendar.MARCH, 5, 14, 7);
        String full = DateFormatUtils.formatFullDateTime(context, date);
        assertTrue(full, full.startsWith("March 5, 2024") && full.endsWith("2:07 PM"));
        String abbreviated = DateFormatUtils.formatAbbreviatedDateTime(context, date);
        assertTrue(abbreviated, abbreviated.contains("Mar") && abbreviated.contains("2024")
                && abbreviated.contains("2:07"));
    }
}
