/*
 * Shows an EvriVo on/off switch and a help link, and reports switch changes to the host activity
 * through StatusListener. setupViews runs on every start, rebinding the listeners and syncing the
 * switch from ShortcutHelper, and onResume syncs it again. Toggling stores the new value and
 * starts the permission request when turning on while EvriVo is inactive. It then always calls
 * onStatusChanged. The static references are set in onAttach, onCreate and setupViews, and cleared
 * in onDetach and onDestroyView.
 */
package com.pelsavio.tmmssuite.consumer.billingsecurity.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.billing.BillingSecurityManager;
import app.shortcut.ShortcutHelper;
import app.util2.LogTag;

import com.pelsavio.billingsecurity.common.Utility;
import com.pelsavio.tmmssuite.HelpActivity;
import com.pelsavio.tmmssuite.consumer.uicomponent.Switcher;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import guard.GuardSettings;

/**
 * On/off switch for EvriVo. Switch, settings and listener are static, so they are shared by
 * every instance and point at the last attached activity.
 */
public class EvrivoStatusFragment extends Fragment {

    private static final String logTag = LogTag.buildTag(EvrivoStatusFragment.class);
    private static Switcher protectionSwitch = null;
    private TextView moreInfoText = null;
    private static GuardSettings preferences = null;
    private static StatusListener statusListener = null;

    /**
     * The host activity must implement this interface. onAttach casts the activity to it and
     * throws a ClassCastException if it does not.
     */
    public interface StatusListener {
        public void onStatusChanged();
        public void requestPermission();
    }

    private void setupViews() {

        protectionSwitch = (Switcher) getActivity().findViewById(R.id.pg_switcher);
        moreInfoText = (TextView) getActivity().findViewById(R.id.pg_more_info);

        protectionSwitch.setOnSwitchListener(new Switcher.OnSwitchListener() {

            @Override
            public void onSwitchChanged(View view, boolean status) {

                // The value is stored before the listener runs, so onStatusChanged is called with
                // the new setting already saved.
                preferences.setValue(GuardSettings.KEY_EVRIVO_ENABLED, status);


                // Enabling without an active EvriVo also starts the permission request. The host
                // is notified of the change either way.
                if (status && !Utility.isEvriVoActive(getContext())) {
                    statusListener.requestPermission();
                }

                statusListener.onStatusChanged();
            }

    });

        moreInfoText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                handleHelpClick();
            }

        });

        updateSwitchState();
    }

    public static EvrivoStatusFragment newInstance() {
        Bundle args = new Bundle();
        EvrivoStatusFragment fragment = new EvrivoStatusFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void openHelpPage() {
        Intent intent = new Intent(getActivity().getApplicationContext(), HelpActivity.class);
        intent.putExtra("anchor", "#Pay Guard");
        startActivity(intent);
    }

    /**
     * Reads the protection state using the switch's context, so it needs protectionSwitch set by
     * setupViews. When the state is on, it also enables BillingSecurityManager; when it is off,
     * the manager is left unchanged.
     */
    public static void updateSwitchState() {
        boolean state = ShortcutHelper.isProtectionEnabled(protectionSwitch.getContext());
        protectionSwitch.setEnable(state);
        if (state) {
            BillingSecurityManager.getInstance(protectionSwitch.getContext()).setEnabled(state);
        }
    }

    @Override
    public void onAttach( Activity activity ) {
        super.onAttach(activity);
        Log.d(logTag, "onAttach");
        try {
            statusListener = (StatusListener) activity;
        } catch (ClassCastException e) {
            // The rethrown exception names the activity, which shows which host is missing the
            // interface.
            throw new ClassCastException(activity + " must implement OnStatusChangedListener");
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        preferences = GuardSettings.getInstance(getContext());
        setRetainInstance(true);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        Log.d(logTag, "onCreateView");
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.evrivo_status_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        // Static view references are dropped together with the view, so they do not keep pointing
        // at views from a destroyed layout.
        protectionSwitch = null;
        moreInfoText = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        statusListener = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        Log.i(logTag, "onDestroy");
        super.onDestroy();
    }

    private void handleHelpClick() {
        openHelpPage();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateSwitchState();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Because this runs on each start, the listeners are set again on whatever views the
        // activity holds at that time.
        setupViews();
    }
}
