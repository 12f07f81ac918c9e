/*
 * Lets the user set the beta Wi-Fi simulation options stored in LicensePreferences: a master
 * switch, a state spinner, and two switches for a missing scan result and for throttled foreground
 * scans. onCreate reads each stored value into its control before attaching the control's
 * listener, and each listener writes changes straight back. The spinner is shown only while the
 * master switch is on, and onResume restores its selection from the stored state string.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import com.pelsavio.tmmssuite.core.sys.Log;
import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.service.LicensePreferences;

public class WifiStateSimulatorActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    /**
     * The one store for every setting on this screen. It is read in onCreate and onResume and
     * written by each control's listener.
     */
    private LicensePreferences simulationService;

    private Spinner wifiStatesSpinner;

    private Switch simulateToggleSwitch;

    private Switch notFoundSwitch;

    private Switch throttleScanSwitch;

    private void setSpinnerVisible(boolean show) {
        // INVISIBLE hides the spinner but keeps its space in the layout.
        wifiStatesSpinner.setVisibility(show ? View.VISIBLE: View.INVISIBLE);
    }

    private void onSimulateToggled(CompoundButton b, boolean checked) {
        // Stores the master flag and hides the spinner when the flag is off. The stored spinner
        // state is left as it was.
        simulationService.setBetaWifiSimulatorToggle(checked);
        setSpinnerVisible(checked);
    }

    private void onNotFoundToggled(CompoundButton b, boolean checked) {
        simulationService.setBetaWifiNotInScanResult(checked);
    }

    private void onThrottleToggled(CompoundButton b, boolean checked) {
        simulationService.setBetaWifiThrottleForegroundScan(checked);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        simulationService = LicensePreferences.getInstance(this);

        setContentView(R.layout.wifi_state_simulator);


        getSupportActionBar().setTitle(getString(R.string.wifi_simulator_title));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ico_action_bar_tball);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        wifiStatesSpinner = findViewById(R.id.wifi_states_list);
        if (wifiStatesSpinner != null) {
            wifiStatesSpinner.setOnItemSelectedListener(this);
        }
        ArrayAdapter<CharSequence> wifiStatesAdapter = ArrayAdapter.createFromResource(
                this, R.array.wifi_states, android.R.layout.simple_spinner_item);
        wifiStatesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        if (wifiStatesSpinner != null) {
            wifiStatesSpinner.setAdapter(wifiStatesAdapter);
        }
        //Reset the spinner to the first value. The right one will be picked
        //when the activity resumes
        wifiStatesSpinner.setSelection(0);

        simulateToggleSwitch = findViewById(R.id.wifi_state_simulator_toggle_switch);
        // setChecked runs before the listener is attached, so loading the stored value does not
        // write it back. The other two switches follow the same order.
        simulateToggleSwitch.setChecked(simulationService.isBetaWifiSimulatorToggle());
        setSpinnerVisible(simulationService.isBetaWifiSimulatorToggle());
        simulateToggleSwitch.setOnCheckedChangeListener((b, s)-> onSimulateToggled(b, s));

        notFoundSwitch = findViewById(R.id.simulate_wifi_result_not_found);
        notFoundSwitch.setChecked(simulationService.isBetaWifiNotInScanResult());
        notFoundSwitch.setOnCheckedChangeListener((b, s)-> onNotFoundToggled(b, s));

        throttleScanSwitch = findViewById(R.id.throttle_foreground_scan);
        throttleScanSwitch.setChecked(simulationService.isBetaWifiThrottleForegroundScan());
        throttleScanSwitch.setOnCheckedChangeListener((b, s)-> onThrottleToggled(b, s));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Stores the item's text rather than its position, and onResume maps it back to a position
        // by matching that text. The setSelection calls in onCreate and onResume can also reach
        // this method and write the chosen item back.
        String state = (String) parent.getSelectedItem();
        simulationService.setBetaWifiSimulatorState(state);
        Log.debug("WSA - Set state as " + state);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the screen; other items get the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no stored state, the item 0 selection from onCreate is kept. A stored string that
        // is no longer in the array makes getPosition return -1, and the selection falls back to
        // item 0.
        String state = simulationService.getBetaWifiSimulatorState();
        if (state != null) {
            ArrayAdapter<CharSequence> adapter = (ArrayAdapter<CharSequence>) wifiStatesSpinner.getAdapter();
            int position = adapter.getPosition(state);
            if (position >= 0) {
                wifiStatesSpinner.setSelection(position);
            } else {
                wifiStatesSpinner.setSelection(0);
            }
        }
    }

}
