/*
 * Settings panel for real-time scanning and SD-card scanning, backed by AppPrefs flags and the
 * malware count in ScanPrefs. onAttach stores the host activity as the listener, and
 * onActivityCreated loads the preferences and calls initViews. initViews looks up the views in the
 * activity and wires the real-time switch. onResume refreshes the real-time summary and rebuilds
 * the SD-card switch, so the state is derived again from the stored flag and the current storage
 * access each time the fragment returns. The real-time switch writes its flag, re-initialises the
 * boot-receiver service and notifies the host. The SD-card switch writes its flag only when
 * storage access exists; otherwise it sends the user toward granting access.
 */
package com.pelsavio.tmmssuite.consumer.scanner.threat;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.pelsavio.tmmssuite.consumer.service.TmmsBootReceiver;
import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.util.DisabledFeaturesNotificationVisibility;

import app.prefs2.AppPrefs;
import app.prefs2.ScanPrefs;
import app.util2.CheckBoxToggler;
import app.util2.LogTag;
import app.util2.PermissionHelper;

public class ScanFragment extends Fragment {
    private static final String TAG = LogTag.buildTag(ScanFragment.class);
    /**
     * View fields are found in initViews and stay null until onActivityCreated has run.
     */
    private CheckBox sdcardSwitch = null;
    private RelativeLayout sdcardSwitchLayout = null;
    private CheckBox realtimeScanSwitch = null;
    private RelativeLayout realtimeScanLayout = null;
    private TextView realtimeScanDesc = null;
    /*
     ** to specify scan all sdcard files or just scan installed apk
     */
    private LinearLayout sdcardOptionLayout = null;
    private TextView sdcardOptionDesc = null;
    private TextView sdcardSwitchDesc = null;
    private AppPrefs scanSettings = null;
    /**
     * Application context, set in onActivityCreated and read through the static getContext helper
     * from the listeners.
     */
    private Context context = null;
    /**
     * The host activity, set in onAttach; calls on it assume onAttach has run.
     */
    private OnStatusChangedListener listener = null;

    // Container Activity must implement this interface
    public interface OnStatusChangedListener {
        /**
         * Called after a real-time switch change has been stored and the service re-initialised.
         */
        public void onStatusChanged();
        /**
         * Called when the SD-card switch is touched without storage access, below Android R, and
         * no permission rationale is to be shown.
         */
        public void requestStoragePermission();
    }

    /**
     * refresh SDCard switch compound button
     */
    private void refreshSdcardSwitch() {
        // Detach the listener so that setChecked() does not trigger it.
        sdcardSwitch.setOnCheckedChangeListener(null);
        // Checked only when the stored flag and storage access both hold, so a revoked permission
        // shows the box off without changing the stored flag.
        sdcardSwitch.setChecked(scanSettings.isSdcardSwitch()
                && PermissionHelper.hasStorageAccess(getActivity()));

        // CheckboxToggler is a customized type.
        CheckBoxToggler sdcardSwitchToggler = new CheckBoxToggler(
                sdcardSwitchLayout, sdcardSwitch);
        sdcardSwitchToggler.bindToggleClick();
        if (scanSettings.isSdcardSwitch()
                && PermissionHelper.hasStorageAccess(getActivity())) {
            sdcardOptionLayout.setVisibility(View.VISIBLE);
        } else {
            sdcardOptionLayout.setVisibility(View.GONE);
        }

        sdcardSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        // With storage access the stored flag follows the box; without it the flag
                        // is left unchanged, and the next refresh derives the box from flag and
                        // access again.
                        if (PermissionHelper.hasStorageAccess(getActivity())) {
                            scanSettings.setSdcardSwitch(isChecked);
                            if (isChecked) {
                                sdcardOptionLayout.setVisibility(View.VISIBLE);
                                sdcardSwitchDesc
                                        .setText(getString(R.string.sdcard_switch_on_desc_text));
                            } else {
                                sdcardOptionLayout.setVisibility(View.GONE);
                                sdcardSwitchDesc
                                        .setText(getString(R.string.sdcard_switch_off_desc_text));
                            }
                        } else {
                            Context context = getActivity();
                            // Android R and later open the all-files access settings and show a
                            // toast with the app name; older versions request the permission
                            // through the host, or open the app-details settings when a rationale
                            // would be shown.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                PermissionHelper.openAllFilesAccessSettings(context);
                                Toast toast = Toast.makeText(context, context.getString(
                                    R.string.request_manage_external_storage_toast,
                                    context.getString(com.pelsavio.mars.marssdk.R.string.app_name)), Toast.LENGTH_LONG);
                                toast.show();
                            } else {
                                if (!PermissionHelper.shouldShowAnyRationale(getActivity(), PermissionHelper.getStoragePermissions())) {
                                    listener.requestStoragePermission();
                                } else {
                                    PermissionHelper.openAppDetailsSettings(getActivity());
                                    Toast.makeText(
                                        getActivity(),
                                        R.string.request_storage_permission_open_app_detail,
                                        Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                });

        // Three description states: no permission (with the app name), switched on, or switched
        // off.
        if (!PermissionHelper.hasStorageAccess(getActivity())) {
            sdcardSwitchDesc.setText(getString(R.string.sdcard_switch_no_permission_desc_text,
                getString(com.pelsavio.mars.marssdk.R.string.app_name)));
        } else {
            sdcardSwitchDesc.setText(scanSettings.isSdcardSwitch() ? getString(R.string.sdcard_switch_on_desc_text) :
                getString(R.string.sdcard_switch_off_desc_text));
        }

        // Opens the dialog for choosing the SD card scan option
        sdcardOptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ((ThreatScannerMain) getActivity()).showDialogCompat(10110);
            }
        });
        // Option value 1 shows the all-files text; any other value shows the APK-only text.
        if (1 == scanSettings.getSdcardOption()) {
            sdcardOptionDesc.setText(getString(R.string.sdcard_all_scan));
        } else {
            sdcardOptionDesc.setText(getString(R.string.sdcard_apk_scan));
        }
    }

    /**
     * Looks views up through the activity rather than the fragment view; it runs from
     * onActivityCreated, after onCreateView has inflated threat_scan.
     */
    private void initViews() {
        this.realtimeScanSwitch = (CheckBox) getActivity().findViewById(
                R.id.cb_realtimescan);
        this.realtimeScanLayout = (RelativeLayout) getActivity().findViewById(
                R.id.ly_realtimescan);
        this.realtimeScanDesc = (TextView) getActivity().findViewById(
                R.id.tv_relatimescan_desc);
        this.sdcardSwitch = (CheckBox) getActivity().findViewById(
                R.id.cb_sdcard_switch);
        this.sdcardSwitchLayout = (RelativeLayout) getActivity().findViewById(
                R.id.ly_sdcard_switch);
        this.sdcardOptionLayout = (LinearLayout) getActivity().findViewById(
                R.id.ll_sdcard_option);
        this.sdcardOptionDesc = (TextView) getActivity().findViewById(
                R.id.sdcard_option_des);
        this.sdcardSwitchDesc = (TextView) getActivity().findViewById(
                R.id.tv_sdcard_switch_desc);
        // Set before the listener is attached, so the initial state does not fire the change
        // handling below.
        realtimeScanSwitch.setChecked(scanSettings.isRtScan());
        CheckBoxToggler toggler = new CheckBoxToggler(realtimeScanLayout,
                realtimeScanSwitch);
        toggler.bindToggleClick();
        realtimeScanSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        String summary = "";
                        // The flag is stored before the service is re-initialised and the host is
                        // notified.
                        scanSettings.setRtScan(isChecked);
                        if (isChecked) {
                            ScanPrefs.init(getContext(ScanFragment.this));
                            // The malware count is stored as a string and must parse as a decimal
                            // integer, or parseInt throws.
                            int count = Integer.parseInt(ScanPrefs.getMalwareCount());
                            summary = String.format(
                                    getString(R.string.realtime_scan_result),
                                    count);
                            getRealtimeScanDesc(ScanFragment.this).setText(summary);
                        } else {
                            realtimeScanDesc.setText(R.string.disabled);
                        }
                        // Re-initialises the service after every toggle, on and off alike, using
                        // the application context and the NetworkJobManager instance.
                        TmmsBootReceiver
                                .initService(
                                        getContext(ScanFragment.this),
                                        NetworkJobManager
                                                .getInstance(getContext(ScanFragment.this)));
                        listener.onStatusChanged();
                        // Lets the disabled-features notification re-read its status after the
                        // change.
                        DisabledFeaturesNotificationVisibility.getInstance(getActivity()).updateStatus();
                    }

                });

        // Initial summary; onResume sets the same text again when the fragment resumes.
        if (scanSettings.isRtScan()) {
            ScanPrefs.init(context);
            int count = Integer.parseInt(ScanPrefs.getMalwareCount());
            String summary = String.format(
                    getString(R.string.realtime_scan_result), count);
            realtimeScanDesc.setText(summary);
        } else {
            realtimeScanDesc.setText(R.string.disabled);
        }
    }

    /**
     * Updates only the SD-card option description; it logs and returns if called before
     * onActivityCreated has loaded the preferences.
     */
    public void refreshScanSettings() {
        if (scanSettings == null) {
            Log.e(TAG, "refreshScanSettings, mScanSetting is null");
            return;
        }

        if (1 == scanSettings.getSdcardOption()) {
            sdcardOptionDesc.setText(getString(R.string.sdcard_all_scan));
        } else {
            sdcardOptionDesc.setText(getString(R.string.sdcard_apk_scan));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");

        // ScanPrefs.init and AppPrefs must be ready before initViews reads the real-time flag and
        // malware count.
        context = getActivity().getApplicationContext();
        ScanPrefs.init(context);
        scanSettings = AppPrefs.getInstance(context);
        initViews();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // make sure that the container activity hosts the interface:
        try {
            // Rethrows with a message that names the host, so a host lacking the interface fails
            // at attach time rather than on the first toggle.
            listener = (OnStatusChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity
                    + " must implement OnStatusChangedListener");
        }
    }

    // store state through activity switches.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps its fields when the host activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false; the container attaches the inflated view.
        return inflater.inflate(R.layout.threat_scan, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume, malware number: " + ScanPrefs.getMalwareCount());
        // Re-reads the stored malware count, so the summary shows its current value on every
        // resume.
        if (scanSettings.isRtScan()) {
            int count = Integer.parseInt(ScanPrefs.getMalwareCount());
            String summary = String.format(
                    getString(R.string.realtime_scan_result), count);
            realtimeScanDesc.setText(summary);
        } else {
            realtimeScanDesc.setText(R.string.disabled);
        }
        // Rebuilt here so that returning from the settings screens opened by the SD-card listener
        // shows a newly granted access.
        refreshSdcardSwitch();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Static accessor that the anonymous listeners use to reach the context field.
     */
    private static Context getContext(ScanFragment scanFragment) {
        return scanFragment.context;
    }

    /**
     * Static accessor that the real-time listener uses to reach the description view.
     */
    private static TextView getRealtimeScanDesc(ScanFragment scanFragment) {
        return scanFragment.realtimeScanDesc;
    }
}
