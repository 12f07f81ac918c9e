package preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceManager2Test {

    private final SharedPreferences sp = RuntimeEnvironment.getApplication()
            .getSharedPreferences("test_preference", Context.MODE_PRIVATE);
    private final PreferenceManager2 manager = new PreferenceManager2(sp);

    @Test
    public void unsetSettingsReadAsTheirDefaults() {
        assertTrue(manager.get(new BooleanPreference("rtScan", true)));
        assertEquals(2, (int) manager.get(new IntPreference("sdcardOption", 2)));
        assertEquals(0L, (long) manager.get(new LongPreference("/sdcard/a.apk", 0L)));
        assertEquals("0", manager.get(new JobStore("lastscantime", "0")));
    }

    @Test
    public void storedValuesWinAndRemovingRestoresTheDefault() {
        LongPreference size = new LongPreference("/sdcard/a.apk", 0L);
        manager.put(size, 1234L);
        assertEquals(1234L, (long) manager.get(size));
        assertEquals(1234L, sp.getLong("/sdcard/a.apk", -1));
        manager.remove2(size);
        assertEquals(0L, (long) manager.get(size));

        BooleanPreference flag = new BooleanPreference("autoScan", true);
        manager.put(flag, false);
        assertFalse(manager.getBoolean(flag));
    }

    @Test
    public void aReplacedDefaultIsUsedWhenNothingIsStored() {
        IntPreference option = new IntPreference("sdcardOption", 2);
        option.set_defaultValue(1);
        assertEquals(1, (int) manager.get(option));
        manager.put(option, 3);
        assertEquals(3, (int) manager.get(option));
    }
}
