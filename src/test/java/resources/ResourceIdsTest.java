package resources;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    @Test
    public void everyNumberResolvesToTheStringOfThatName() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (Field field : ResourceIds.class.getFields()) {
            assertEquals(field.getName(), context.getString(field.getInt(null)));
        }
    }
}
