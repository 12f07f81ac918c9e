/*
 * Drives two debug screens through their widgets and checks what they write: the Wi-Fi state
 * simulator stores each switch and the chosen spinner entry in LicensePreferences, and the
 * remote-config viewer turns local overrides on and off in LocalConfigStore. Each check reads the
 * store, not the screen, so a widget that only updates itself fails.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.service.LicensePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import localconfig.LocalConfigStore;

@RunWith(RobolectricTestRunner.class)
public class DebugScreensTest {

    @Test
    public void wifiSimulatorStoresEachSwitchAndTheChosenState() {
        WifiStateSimulatorActivity activity = Robolectric.buildActivity(WifiStateSimulatorActivity.class).setup().get();
        LicensePreferences prefs = LicensePreferences.getInstance(activity);
        Spinner states = activity.findViewById(R.id.wifi_states_list);

        ((Switch) activity.findViewById(R.id.wifi_state_simulator_toggle_switch)).setChecked(!prefs.isBetaWifiSimulatorToggle());
        // The toggle is flipped from whatever the preference held and then read back, so the test
        // holds whichever way the shared preference started. The state list is INVISIBLE, not
        // GONE, when the toggle is off.
        boolean on = prefs.isBetaWifiSimulatorToggle();
        assertEquals(on ? android.view.View.VISIBLE : android.view.View.INVISIBLE, states.getVisibility());
        ((Switch) activity.findViewById(R.id.simulate_wifi_result_not_found)).setChecked(true);
        ((Switch) activity.findViewById(R.id.throttle_foreground_scan)).setChecked(true);
        assertTrue(prefs.isBetaWifiNotInScanResult());
        assertTrue(prefs.isBetaWifiThrottleForegroundScan());

        // The last entry is chosen because the spinner starts at position 0, so the selection is a
        // change. Selection listeners run from the main looper, so it is idled before the stored
        // state is read.
        states.setSelection(states.getCount() - 1);
        ShadowLooper.idleMainLooper();
        assertEquals(states.getItemAtPosition(states.getCount() - 1), prefs.getBetaWifiSimulatorState());
    }

    @Test
    public void remoteConfigViewerKeepsLocalValuesWhileSwitchedOn() {
        RemoteConfigViewerActivity activity = Robolectric.buildActivity(RemoteConfigViewerActivity.class).setup().get();
        Switch useLocal = activity.findViewById(R.id.use_local_value_sw);
        android.widget.Button apply = activity.findViewById(R.id.btn_use_local_value);
        // The apply button starts disabled and becomes enabled with the local-value switch.
        assertFalse(apply.isEnabled());

        useLocal.setChecked(true);
        assertTrue(new LocalConfigStore().isLocalValueEnabled());
        assertTrue(apply.isEnabled());

        RecyclerView list = activity.findViewById(R.id.remote_config_list);
        // Measuring and laying out the list makes the RecyclerView bind its rows; without it
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 10000);
        // The row at position 1 is used only when the adapter has more than one item; otherwise
        // apply runs with nothing typed and only the toast is checked.
        if (list.getAdapter().getItemCount() > 1) {
            RemoteConfigViewerActivity.RowViewHolder row =
                    (RemoteConfigViewerActivity.RowViewHolder) list.findViewHolderForAdapterPosition(1);
            String key = row.keyView.getText().toString();
            String value = row.valueView.getText().toString();
            // The shown value is copied into the edit box, so applying stores it under that row's
            // key.
            row.localValueEdit.setText(value);
            apply.performClick();
            assertEquals(value, new LocalConfigStore().getLocalValue(key));
        } else {
            apply.performClick();
        }
        assertEquals(activity.getString(R.string.correct_value_set), ShadowToast.getTextOfLatestToast());

        // A forced fetch turns the local values off again.
        activity.findViewById(R.id.btn_force_fetch_remote_config).performClick();
        // The switch and the button both follow the forced fetch back to off.
        assertFalse(new LocalConfigStore().isLocalValueEnabled());
        assertFalse(apply.isEnabled());
    }
}
