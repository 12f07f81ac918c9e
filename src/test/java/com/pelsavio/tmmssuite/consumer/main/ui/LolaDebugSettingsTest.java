/*
 * Checks that two debug settings screens keep their choices: each test changes a widget, asserts
 * the value in the backing preference singleton, destroys the screen, builds a fresh one and
 * asserts it shows the stored value again. Before each test the data service address is pointed at
 * the local machine through LicenseScheduleTest's helper.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.service.LolaErrorSettingPreference;
import com.pelsavio.tmmssuite.service.LicenseScheduleTest;
import com.pelsavio.tmmssuite.service.RobinConfigurationPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LolaDebugSettingsTest {

    @Before
    public void dataServiceOnThisMachine() throws ReflectiveOperationException {
        // Choosing the "fake" data service below must not leave its fixed default address in use.
        LicenseScheduleTest.pointAtDataService(RuntimeEnvironment.getApplication(), "http://127.0.0.1:9/");
    }

    @Test
    public void theLolaErrorScreenStoresItsChoicesAndShowsThemAgain() {
        ActivityController<LolaErrorSettingActivity> screen =
                Robolectric.buildActivity(LolaErrorSettingActivity.class).setup();
        Spinner getAuth = screen.get().findViewById(R.id.get_auth_sync);
        // The assertions below fix what index 1 of each spinner maps to: "LOLA_ERR_CONNECTION(53)"
        // for the auth error and "fake" for the server type.
        getAuth.setSelection(1);
        Spinner robinType = screen.get().findViewById(R.id.robin_server_type);
        robinType.setSelection(1);
        // Spinner selections reach their listeners through the main looper, so it is idled before
        // the preferences are read.
        ShadowLooper.idleMainLooper();

        LolaErrorSettingPreference prefs = LolaErrorSettingPreference.Companion.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("LOLA_ERR_CONNECTION(53)", prefs.getPreferenceString("test.get.auth.sync"));
        assertEquals("fake", RobinConfigurationPreference.Companion.getInstance(RuntimeEnvironment.getApplication()).getFakeRobinType());
        // Choosing the fake server type shows the button that opens its config page.
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.btn_open_robin_config_page).getVisibility());

        // The first screen is torn down fully, so the new one must read the stored preferences
        // instead of keeping its own view state.
        screen.pause().stop().destroy();
        LolaErrorSettingActivity again = Robolectric.buildActivity(LolaErrorSettingActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("LOLA_ERR_CONNECTION(53)",
                ((Spinner) again.findViewById(R.id.get_auth_sync)).getSelectedItem().toString());
        assertEquals("fake", ((Spinner) again.findViewById(R.id.robin_server_type)).getSelectedItem().toString());
    }

    @Test
    public void theFakeDataServiceScreenStoresItsAnswersAndShowsThemAgain() {
        ActivityController<FakeLocalRobinSettingsActivity> screen =
                Robolectric.buildActivity(FakeLocalRobinSettingsActivity.class).setup();
        ShadowLooper.idleMainLooper();
        EditTextPreference status = preference(screen.get(), "fake.local.robin.smartpass.status");
        // "2" is the value a fresh preference shows before anything is stored.
        assertEquals("2", status.getText());
        status.setText("9");

        // Setting the text on the EditTextPreference persists it at once, as this read through the
        // preference singleton shows.
        assertEquals("9", RobinConfigurationPreference.Companion.getInstance(RuntimeEnvironment.getApplication()).getSmartPassStatus());
        screen.pause().stop().destroy();
        FakeLocalRobinSettingsActivity again = Robolectric.buildActivity(FakeLocalRobinSettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("9", preference(again, "fake.local.robin.smartpass.status").getText());
    }

    /**
     * Finds the PreferenceFragmentCompat in setting_fragment_container and looks up a preference
     * by key. An unknown key yields null, so the caller fails at getText.
     */
    private static EditTextPreference preference(FakeLocalRobinSettingsActivity activity, String key) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.setting_fragment_container);
        return ((PreferenceFragmentCompat) fragment).findPreference(key);
    }
}
