/*
 * Drives the two on/off switches at the top of the web-threat-protection screen, one for safe surf
 * (wrsStatus) and one for parental control (pcStatus), both stored in ParentalControlPrefs. The
 * switches, the prefs and the host listener sit in static fields so that the host's static refresh
 * calls can reach them. bindViews fills them in onStart, and onResume then shows each switch as on
 * only when its pref is set and browser accessibility is enabled. Turning a switch on without that
 * accessibility opens A11yDialogFragment, and a decline redraws the switches.
 */
package com.pelsavio.tmmssuite.consumer.wtp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.parentalcontrol.ParentalControlPrefs;
import app.util2.LogTag;
import app.util2.PermissionHelper;

import com.pelsavio.tmmssuite.HelpActivity;
import com.pelsavio.tmmssuite.background.work.SendAppUsagesWork;
import com.pelsavio.tmmssuite.consumer.TmmsSuiteConsumerApplication;
import com.pelsavio.tmmssuite.consumer.uicomponent.Switcher;
import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.tracker.FireBaseTracker;

public class WtpStatusFragment extends Fragment 
	implements A11yDialogFragment.ButtonClickListener {
    private static final String TAG =
            LogTag.buildTag(WtpStatusFragment.class);
	private LinearLayout pcUnloginLayout;
	private LinearLayout switchLayout;

	private TextView moreInfoView = null;
	private static TextView demoView = null;

	private static Switcher ssSwitcher = null;
	private static Switcher pcSwitcher = null;
	
	/**
	 * Remembers which switch was just turned on, so refreshToggles can finish that change after
	 * the accessibility dialog; every refreshToggles call clears it to NONE.
	 */
	private static ChangedToggle lastChangedToggle = ChangedToggle.NONE;
	private static enum ChangedToggle {
		NONE, WTP, PC
	}

	/**
	 * Static so that refreshPcToggle and refreshWtpToggle work without an instance; they need
	 * onCreate and bindViews to have run first.
	 */
	private static ParentalControlPrefs settings = null;
	private static OnStatusChangedListener statusListener = null;
	
	public interface OnStatusChangedListener {
		public void onSafeSurfStatusChanged();
		public void onPcStatusChanged();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d(TAG, "onAttach");
		try {
			// The host must implement OnStatusChangedListener; otherwise attaching fails with a
			// ClassCastException naming the activity.
			statusListener = (OnStatusChangedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity
	                + " must implement OnStatusChangedListener");
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = ParentalControlPrefs.getInstance();
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		View rootView = inflater.inflate(R.layout.wtp_status_fragment, container, false);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		FragmentActivity act = getActivity();
		// Same rule as on a page change: the parental tab without a password shows the
		// not-logged-in panel.
		if(((WtpMainActivity)act).getCurrentTab() == 1) {
			if(!settings.hasPassword()) {
				setLayoutForState(2);
			}
			else {
				setLayoutForState(1);
			}
		}
		else {
			setLayoutForState(1);
		}
		refreshToggles();
	}

	@Override
	public void onStart() {
		super.onStart();
		bindViews();
	}
	
	private void bindViews() {
		ssSwitcher = (Switcher) getActivity().findViewById(R.id.ss_switcher);
		pcSwitcher = (Switcher) getActivity().findViewById(R.id.pc_switcher);
		pcUnloginLayout = (LinearLayout) getActivity().findViewById(R.id.wtp_status_pc_unlogin);
		switchLayout = (LinearLayout) getActivity().findViewById(R.id.wtp_status_switch);
		moreInfoView = (TextView) getActivity().findViewById(R.id.wtp_more_info);
        demoView = (TextView) getActivity().findViewById(R.id.wtp_demo);
		ssSwitcher.setOnSwitchListener(new Switcher.OnSwitchListener() {
			
			@Override
			public void onSwitchChanged(View v, boolean isEnabled) {
				// The safe surf pref is written before the accessibility check, so it stays on
				// even when the dialog is then shown.
				settings.put(ParentalControlPrefs.wrsStatus, isEnabled);
				if (isEnabled) {
					lastChangedToggle = ChangedToggle.WTP;
					boolean enabled = PermissionHelper.isBrowserAccessibilityEnabled();
					if(!enabled) {
						// The listener is not told yet; if the user declines, onDecline redraws
						// the switches.
						new A11yDialogFragment(WtpStatusFragment.this).show(getFragmentManager(), "");
					} else {
						statusListener.onSafeSurfStatusChanged();
					}
				} else {
					statusListener.onSafeSurfStatusChanged();
				}

				 Log.d(WtpStatusFragment.TAG, "Send base info on WTP status change");
				 // Runs on every safe surf switch change, whether on or off.
				 SendAppUsagesWork.sendBaseInfo(TmmsSuiteConsumerApplication.getInstance());
			}
		});
	
		pcSwitcher.setOnSwitchListener(new Switcher.OnSwitchListener() {
			@Override
			public void onSwitchChanged(View v, boolean isEnabled) {
				// Unlike safe surf, the pcStatus pref is not written here; the listener handles
				// the change, and refreshPcToggle then redraws the switch from the pref.
				if (isEnabled) {
					lastChangedToggle = ChangedToggle.PC;
					boolean enabled = PermissionHelper.isBrowserAccessibilityEnabled();
					if(!enabled) {
						new A11yDialogFragment(WtpStatusFragment.this).show(getFragmentManager(), "");
						// Returning skips the listener, so parental control is not turned on until
						// accessibility is granted.
						return;
					}
				}
				statusListener.onPcStatusChanged();
				refreshPcToggle();
			}
		});

		moreInfoView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onMoreInfoClicked();				
			}
		});
		
		demoView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onDemoClicked();
			}
		});

		refreshWtpToggle();
		refreshPcToggle();
	}
	@Override
	public void onAgree() {
	}

	@Override
	public void onDecline() {
		refreshToggles();
	}

	private static void refreshToggles() {
		boolean enabled = PermissionHelper.isBrowserAccessibilityEnabled();
		// Without accessibility both switches show off, whatever the stored prefs say.
		if(!enabled) {
			ssSwitcher.setEnable(false);
			pcSwitcher.setEnable(false);
		} else {
			refreshWtpToggle();
			// A parental switch turned on before accessibility was granted is forwarded to the
			// listener now, but only while pcStatus is still false.
			if (lastChangedToggle == ChangedToggle.PC && PermissionHelper.isBrowserAccessibilityEnabled()) {
				if (!settings.get(ParentalControlPrefs.pcStatus)) {
					statusListener.onPcStatusChanged();
				}
			}	
			refreshPcToggle();
		}
		lastChangedToggle = ChangedToggle.NONE;
	}

    private void onMoreInfoClicked() {
		Intent i = new Intent(getActivity().getApplicationContext(), HelpActivity.class);
		i.putExtra("anchor", "#Web Threat Protection");
		startActivity(i);        
    }
    
    private void onDemoClicked() {
        Log.d(TAG, "Show Wtp Demo");
        Context ctx = getActivity().getApplicationContext();
        WtpDemoActivity.launch(getActivity().getApplicationContext());
        FireBaseTracker.getInstance(ctx).logWtpDemoLinkTapped();
    }
    
    public static void refreshPcToggle() {
    	if (settings.get(ParentalControlPrefs.pcStatus)) {
    		pcSwitcher.setEnable(true);
    	} else {
    		pcSwitcher.setEnable(false);
    	}
    }
    public static void refreshWtpToggle() {
    	if (settings.get(ParentalControlPrefs.wrsStatus)) {
    		ssSwitcher.setEnable(true);
    		
    	} else
    		ssSwitcher.setEnable(false);
    	
    }
    
	/**
	 * Any state other than 1 or 2 leaves visibility as it was.
	 */
	public void setLayoutForState(int iState) {
		switch(iState) {
		case 1:
			pcUnloginLayout.setVisibility(View.GONE);
			switchLayout.setVisibility(View.VISIBLE);
			break;
		case 2:
			pcUnloginLayout.setVisibility(View.VISIBLE);
			switchLayout.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}
}
