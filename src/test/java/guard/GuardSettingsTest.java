package guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuardSettingsTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        com.pelsavio.tmmssuite.consumer.billingsecurity.ui.PayGuardTestSupport.resetGuardSettings();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void payGuardStartsOffWithBothRiskChecksOnAndNoLaunchYet() {
        GuardSettings s = GuardSettings.getInstance(context);
        assertFalse(s.isEnabled());
        assertTrue(s.isSecurityRiskEnabled());
        assertTrue(s.isOverlayRiskEnabled());
        assertEquals(-1, s.getIntroState());
        assertEquals(0, s.getLaunchCount());
    }

    @Test
    public void settingsAndAppFlagsSurviveANewInstance() throws Exception {
        GuardSettings s = GuardSettings.getInstance(context);
        s.setValue(GuardSettings.KEY_EVRIVO_ENABLED, true);
        s.setOverlayRiskEnabled(false);
        GuardSettings.setFinanceApp("com.example.bank", false);
        GuardSettings.commit();

        com.pelsavio.tmmssuite.consumer.billingsecurity.ui.PayGuardTestSupport.resetGuardSettings();
        GuardSettings.setFinanceApp("com.example.bank", true);
        GuardSettings.load(context);
        GuardSettings again = GuardSettings.getInstance(context);
        assertTrue(again.isEnabled());
        assertFalse(again.isOverlayRiskEnabled());
        assertFalse(GuardSettings.isFinanceApp("com.example.bank"));
        assertTrue(GuardSettings.isFinanceApp("com.example.other"));
    }
}
