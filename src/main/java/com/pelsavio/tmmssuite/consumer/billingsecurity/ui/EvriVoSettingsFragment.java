/*
 * Settings screen with two risk toggles and a shortcut row. onCreate reads the shortcut flag from
 * the arguments set by newInstance, and onCreateView binds the views and listeners.
 * onActivityCreated finds the root frame in the host activity, and onResume loads the toggles from
 * GuardSettings and calls refreshControls. A row click flips its checkbox, and the checkbox
 * listener writes the new value to GuardSettings.
 */
package com.pelsavio.tmmssuite.consumer.billingsecurity.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.click.ClickWrapper;
import guard.GuardSettings;
import app.shortcut.ShortcutHelper;

import com.pelsavio.billingsecurity.common.Utility;
import com.pelsavio.tmmssuite.consumer.main.ui.PermissionRequestActivity;
import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.tracker.FireBaseTracker;

/**
 * EvriVo settings: the security-risk and overlay-risk toggles and the shortcut row. All of them
 * are disabled under a mask when refreshControls says so.
 */
public class EvriVoSettingsFragment extends Fragment {

    private ShortcutDialog shortcutDialog;

    private CheckBox securityRiskCheckBox;
    private CheckBox overlayRiskCheckBox;

    private RelativeLayout realtimeRiskRow;
    private RelativeLayout overlayRiskRow;

    private LinearLayout shortcutRow;

    private FrameLayout rootView = null;
    private boolean isShortcut = false;

    /**
     * Only onDestroyView touches it, to clear pending messages.
     */
    private final Handler uiHandler = new Handler();

    private void disableControls() {
        // The mask is set only while the fragment is attached, since getResources needs a host;
        // the controls are disabled in either case.
        if (isAdded()) {
            Drawable mask = getResources().getDrawable(R.drawable.img_disable_mask, null);
            rootView.setForeground(mask);
        }

        realtimeRiskRow.setEnabled(false);
        securityRiskCheckBox.setEnabled(false);
        overlayRiskRow.setEnabled(false);
        overlayRiskCheckBox.setEnabled(false);
        shortcutRow.setEnabled(false);
    }

    private void enableControls() {
        rootView.setForeground(null);

        realtimeRiskRow.setEnabled(true);
        securityRiskCheckBox.setEnabled(true);
        overlayRiskRow.setEnabled(true);
        overlayRiskCheckBox.setEnabled(true);
        shortcutRow.setEnabled(true);
    }

    private void bindListeners() {
        realtimeRiskRow.setOnClickListener(new ClickWrapper(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                securityRiskCheckBox.setChecked(!securityRiskCheckBox.isChecked());
            }
        }));

        securityRiskCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Also fires when onResume calls setChecked, writing back the value just read from
                // GuardSettings.
                GuardSettings.getInstance(getContext()).setSecurityRiskEnabled(isChecked);
            }
        });

        overlayRiskRow.setOnClickListener(new ClickWrapper(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overlayRiskCheckBox.setChecked(!overlayRiskCheckBox.isChecked());
            }
        }));

        overlayRiskCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GuardSettings.getInstance(getContext()).setOverlayRiskEnabled(isChecked);
                // Turning overlay checking on while isBillingEnabled is false saves the setting
                // and then opens the permission screen. onResume checks this box only when billing
                // is enabled, so its own setChecked never opens the screen.
                if (isChecked && !Utility.isBillingEnabled(getContext())) {
                    openOverlayPermission();
                }
            }
        });

        shortcutRow.setOnClickListener(new ClickWrapper(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShortcutDialog();
                FireBaseTracker.getInstance(getContext()).logEvriVoShortcutCreate();
            }
        }));
    }

    private void bindViews(View view) {

        realtimeRiskRow = (RelativeLayout) view.findViewById(R.id.rl_check_realtime_risk);
        overlayRiskRow = (RelativeLayout) view.findViewById(R.id.rl_check_overlay_risk);

        securityRiskCheckBox = (CheckBox) view.findViewById(R.id.cb_check_security_risks);
        overlayRiskCheckBox = (CheckBox) view.findViewById(R.id.cb_check_overlay_risks);

        shortcutRow = (LinearLayout)view.findViewById(R.id.ll_add_shortcut);
        // Hidden when the fragment was created from a shortcut (isShortcut true).
        shortcutRow.setVisibility(isShortcut ? View.GONE : View.VISIBLE);
    }

    /**
     * The flag travels in the arguments bundle, so onCreate can read it again if the system
     * recreates the fragment.
     */
    public static EvriVoSettingsFragment newInstance(boolean isShortut) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("EXTRA_IS_SHORTCUT", isShortut);
        EvriVoSettingsFragment frag = new EvriVoSettingsFragment();
        frag.setArguments(bundle);
        return frag;
    }

    private void showPermissionStatus() {
        // createShortcut returns a status code; every code except 3 is shown as a long toast with
        // its message resource.
        int status = ShortcutHelper.createShortcut(getActivity());
        if (status != 3) {
            Toast.makeText(getActivity(), ShortcutHelper.getShortcutMessageRes(status),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * KEY_AUTO_CLOSE and KEY_FROM are sent along with a Wi-Fi safety request title.
     */
    private void openOverlayPermission() {
        Intent intent = new Intent(getContext(), PermissionRequestActivity.class);
        intent.putExtra("KEY_AUTO_CLOSE", true);
        intent.putExtra("KEY_FROM", "from_pay_guard_overlay_checkbox");
        intent.putExtra("KEY_REQUEST_TITLE",
                getString(R.string.request_permissions_message_for_wifi_safety));
        startActivity(intent);
    }

    private void showShortcutDialog() {
        // A new dialog is built on each tap; showPermissionStatus, and with it the shortcut
        // creation, runs only on OK.
        shortcutDialog = new ShortcutDialog(getActivity());
        shortcutDialog.setListener(new ShortcutDialog.OnOkListener() {
            @Override
            public void onOkClicked() {
                showPermissionStatus();
            }
        });
        shortcutDialog.showDialog();
    }

    void refreshControls() {
        // Controls are disabled when isLicenseActive returns true, when EvriVo is not active, or
        // when GuardSettings is disabled; all three conditions must fail for them to be enabled.
        if (LicenseManager.isLicenseActive(getContext()) ||
                !Utility.isEvriVoActive(getActivity()) ||
                !GuardSettings.getInstance(getActivity()).isEnabled()) {
            disableControls();
        } else {
            enableControls();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Found in the activity, not in this fragment's view, so the mask covers the activity's
        // settings root. It must be set before refreshControls runs in onResume.
        rootView = (FrameLayout)getActivity().findViewById(R.id.evrivo_setting_root);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            isShortcut = bundle.getBoolean("EXTRA_IS_SHORTCUT");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.evrivo_frag_settings, container, false);

        bindViews(view);
        bindListeners();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        uiHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        securityRiskCheckBox.setChecked(GuardSettings.getInstance(getContext()).isSecurityRiskEnabled());
        // Shown as checked only when the saved setting is on and billing is enabled, so a saved
        // true displays unchecked while billing is off.
        overlayRiskCheckBox.setChecked(GuardSettings.getInstance(getContext()).isOverlayRiskEnabled() &&
                Utility.isBillingEnabled(getContext()));
        refreshControls();
    }

}
