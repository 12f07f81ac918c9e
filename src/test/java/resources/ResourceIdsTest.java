package resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The 359 numbers pinned by res/values/public.xml: resA..resZ5 and resLowerA..resLowerZ5. */
    @Test
    public void everyPinnedNumberResolvesToTheStringOfThatName() throws Exception {
        int pinned = 0;
        for (Field field : ResourceIds.class.getFields()) {
            if (field.getName().matches("res(Lower)?[A-Z][0-9]?")) {
                assertEquals(field.getName(), context.getString(field.getInt(null)));
                pinned++;
            }
        }
        assertEquals(359, pinned);
    }

    /** DeviceInfoFeature reads every field with getString, so each must be a string. */
    @Test
    public void everyFieldResolvesToAString() throws Exception {
        for (Field field : ResourceIds.class.getFields()) {
            assertFalse(field.getName(), context.getString(field.getInt(null)).isEmpty());
        }
    }

    @Test
    public void configValuesParse() {
        for (int id : new int[] {ResourceIds.featureThreatScan, ResourceIds.featurePrivacyScan,
                ResourceIds.featureSurfSecurity, ResourceIds.featureEvriVo}) {
            String status = context.getString(id).toUpperCase(Locale.ENGLISH);
            assertTrue(status, Arrays.asList("SHOW", "HIDE", "ENABLE", "DISABLE").contains(status));
        }
        for (int id : new int[] {ResourceIds.uploadSize, ResourceIds.cycleDayOfMonth, ResourceIds.cycleHourOfDay}) {
            Integer.valueOf(context.getString(id));
        }
        assertEquals("https://127.0.0.1:18081/x", "https://" + context.getString(ResourceIds.apiHost) + "/x");
        assertEquals("http://127.0.0.1:18085/help?license=Trial&version=1&locale=ja",
                String.format(context.getString(ResourceIds.helpUrlFormat), "Trial", "1", "ja"));
    }
}
