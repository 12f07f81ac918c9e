/*
 * Checks the label functions of UserPropertyBuilder under Robolectric against fixed inputs:
 * elapsed-time buckets measured back from the current clock, a standby bucket name, a licence
 * source, a day-count label and a bracket suffix taken from a name.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;

import android.app.usage.UsageStatsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The labels of the user properties follow their buckets. */
@RunWith(RobolectricTestRunner.class)
public class UserPropertyBuilderTest {

    @Test
    public void labelsFollowTheirBuckets() {
        long now = System.currentTimeMillis();
        assertEquals("within_one_hour", UserPropertyBuilder.getTimeAgoBucket(now - 30 * 60 * 1000));
        // One hour and one second back is just past the first bucket, so it lands in the
        // three-hour one.
        assertEquals("within_three_hours", UserPropertyBuilder.getTimeAgoBucket(now - 60 * 60 * 1000 - 1000));
        assertEquals("within_one_week", UserPropertyBuilder.getTimeAgoBucket(now - 5L * 24 * 60 * 60 * 1000));
        // The 30L keeps the product in long: 30 days is 2,592,000,000 ms, above the int maximum of
        // 2,147,483,647.
        assertEquals("more_than_one_week", UserPropertyBuilder.getTimeAgoBucket(now - 30L * 24 * 60 * 60 * 1000));
        assertEquals("RARE", UserPropertyBuilder.getStandbyBucketName(UsageStatsManager.STANDBY_BUCKET_RARE));
        // 12345 matches no standby bucket constant, so the name falls back to "none".
        assertEquals("none", UserPropertyBuilder.getStandbyBucketName(12345));
        assertEquals("registration", UserPropertyBuilder.getLicenseSource(true, true));
        assertEquals("mainui_getlicense", UserPropertyBuilder.getLicenseSource(false, false));
        assertEquals("25+", UserPropertyBuilder.getDayCountLabel(25));
        // From two bracketed groups the result comes from the last, "(cd12)", as an underscore and
        // its contents.
        assertEquals("_cd12", UserPropertyBuilder.extractBracketSuffix("Foo (ab) (cd12)"));
    }
}
