/*
 * Shows the privacy scan options (a realtime scan switch, an SD card scan switch and the scan
 * history count) and keeps them in step with the stored preferences and the storage permission.
 * onAttach requires the host activity to implement OnStatusChangedListener. onActivityCreated
 * looks up the views and binds the realtime switch. Each onResume refreshes the result texts and
 * rebinds the SD card switch. Turning the realtime switch writes the preference, asks the sibling
 * status fragment to update and sends base info. Turning the SD card switch either saves the
 * choice or, without storage access, starts a permission or settings flow.
 */
package com.pelsavio.tmmssuite.consumer.scanner.privacy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pelsavio.tmmssuite.background.work.SendAppUsagesWork;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import app.util2.CheckBoxToggler;
import app.util2.LogTag;
import app.util2.PermissionHelper;

import app.scanhistory.PrivacyScanHistory;

import app.prefs2.AppPrefs;
import app.prefs2.ScanPrefs;

public class PrivacyOptionFragment extends Fragment {
	private static final String LOG_TAG = LogTag.buildTag(PrivacyOptionFragment.class);
	/**
	 * Application context set in onActivityCreated and used for preferences, the history intent,
	 * the scan history and the base info work.
	 */
	private Context appContext = null;

	private CheckBox realtimeScanCheckBox;
	private RelativeLayout realtimeScanLayout;
	private CheckBox sdcardScanCheckBox;
	private RelativeLayout sdcardScanLayout;
	private TextView realtimeScanResultText;
	private TextView historyResultCountText;
	private TextView sdcardScanDescText;
	private LinearLayout historyLayout;

	private AppPrefs settings;

	private FragmentActivity hostActivity = null;

	/**
	 * Callback the host activity implements; the fragment calls it when the SD card switch needs
	 * the runtime storage permission requested.
	 */
	public interface OnStatusChangedListener {
		void requestStoragePermission();
	}

	private OnStatusChangedListener statusListener = null;

	private void bindRealtimeScanSwitch() {
		// bind toggle click
		CheckBoxToggler cbt = new CheckBoxToggler(realtimeScanLayout, realtimeScanCheckBox);
		cbt.bindToggleClick();

		// bind realtime scan switch action
		realtimeScanCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				settings.setPrivacyRtScan(isChecked);
				refreshStatusFragment();

				// The result text shows the stored privacy count while realtime scan is on, and
				// the disabled string otherwise.
				if (realtimeScanCheckBox.isChecked()) {
					// The count is stored as a String; parseInt throws NumberFormatException if it
					// is not a plain decimal integer.
					int count = Integer.parseInt(ScanPrefs.getPrivacyCount());
					String str = String.format(getString(R.string.privacy_rt_scan_result), count);
					realtimeScanResultText.setText(str);
				} else {
					realtimeScanResultText.setText(R.string.disabled);
				}

				Log.d(LOG_TAG, "Send base info on privacy realtime scan change");
				// Runs on every change of the switch, in either direction.
				SendAppUsagesWork.sendBaseInfo(appContext);
			}
		});

		// bind history layout click
		historyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(appContext, PrivacyHistoryActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Called from every onResume, so the switch reflects permission changes made in system
	 * settings while the fragment was paused.
	 */
	private void updateSdcardScanSwitch() {

		// set sdcard scan switch toggle action
		sdcardScanCheckBox.setOnCheckedChangeListener(null);
		// The switch shows as on only if both the preference is on and storage access is granted;
		// for example, preference on without access shows off.
		sdcardScanCheckBox.setChecked(settings.isPrivacySdcardScan() && PermissionHelper.hasStorageAccess(getActivity()));
		CheckBoxToggler cbt = new CheckBoxToggler (sdcardScanLayout, sdcardScanCheckBox);
		cbt.bindToggleClick();
		sdcardScanCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Access is checked again at toggle time; only with access is the new state saved.
				if (PermissionHelper.hasStorageAccess(getActivity())) {
					settings.setPrivacySdcardScan(sdcardScanCheckBox.isChecked());
					sdcardScanDescText.setText(sdcardScanCheckBox.isChecked() ? R.string.sdcard_switch_on_desc_text : R.string.sdcard_switch_off_desc_text);
				} else {
					// Without access nothing is saved, and the box keeps its toggled look until
					// the next onResume resets it from the preference and access.
					Toast toast;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
						Context context = getActivity();
						PermissionHelper.openAllFilesAccessSettings(context);
						toast = Toast.makeText(context, context.getString(R.string.request_manage_external_storage_toast, context.getString(com.pelsavio.mars.marssdk.R.string.app_name)),
								Toast.LENGTH_LONG);
					} else if (!PermissionHelper.shouldShowAnyRationale(getActivity(), PermissionHelper.getStoragePermissions())) {
						statusListener.requestStoragePermission();
						return;
					} else {
						PermissionHelper.openAppDetailsSettings(getActivity());
						toast = Toast.makeText(getActivity(), R.string.request_storage_permission_open_app_detail, Toast.LENGTH_LONG);
					}
					toast.show();
				}
			}
		});

		// Without access the description uses the no-permission text, which takes the app name as
		// its format argument.
		if (!PermissionHelper.hasStorageAccess(getActivity())) {
			sdcardScanDescText.setText(getString(R.string.sdcard_switch_no_permission_desc_text, getString(com.pelsavio.mars.marssdk.R.string.app_name)));
		} else {
			sdcardScanDescText.setText(getString(settings.isPrivacySdcardScan() ? R.string.sdcard_switch_on_desc_text : R.string.sdcard_switch_off_desc_text));
		}
	}

	private void refreshStatusFragment() {
		// The status fragment is a sibling added by the host activity, so it is found through the
		// activity's fragment manager, not the child one.
		FragmentManager fragmentManager = hostActivity.getSupportFragmentManager();

		PrivacyStatusFragment statusFragment = (PrivacyStatusFragment) fragmentManager.findFragmentById(R.id.privacy_status_fragment);
		statusFragment.updateStatus();
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		hostActivity = getActivity();
		appContext = hostActivity.getApplicationContext();
		settings = AppPrefs.getInstance(appContext);

		// Views are looked up through the activity; by onActivityCreated this fragment's inflated
		// layout is attached, so its views are found there.
		realtimeScanCheckBox = hostActivity.findViewById(R.id.cb_realtime_scan);
		realtimeScanLayout = hostActivity.findViewById(R.id.ly_privacy_realtime_scan);
		sdcardScanCheckBox = hostActivity.findViewById(R.id.cb_sdcard_scan);
		sdcardScanLayout = hostActivity.findViewById(R.id.ly_privacy_sdcard_scan);
		realtimeScanResultText = hostActivity.findViewById(R.id.realtime_scan_result);
		historyResultCountText = hostActivity.findViewById(R.id.history_result_count);
		sdcardScanDescText = hostActivity.findViewById(R.id.tv_sdcard_scan_desc);
		historyLayout = hostActivity.findViewById(R.id.layout_history);

		// The initial state is set before bindRealtimeScanSwitch attaches the listener, so loading
		// it does not write preferences or send base info.
		realtimeScanCheckBox.setChecked(settings.isPrivacyRtScan());

		bindRealtimeScanSwitch();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			statusListener = (OnStatusChangedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity + " must implement OnStatusChangedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is kept across configuration changes, so its fields survive recreation of
		// the activity.
		setRetainInstance(true);
	}

	/*
	 * helps create an instance of the UI, returning it as a View
	 */
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// 産生GUI組件
		return inflater.inflate(R.layout.privacy_option_fragment, container, false);
	}

	@Override
	public void onResume() {
		// ScanPrefs is initialised before getPrivacyCount is read below.
		ScanPrefs.init(appContext);

		// update realtime scan result
		if (realtimeScanCheckBox.isChecked()) {
			int count = Integer.parseInt(ScanPrefs.getPrivacyCount());
			String str = String.format(getString(R.string.privacy_rt_scan_result), count);
			realtimeScanResultText.setText(str);
		} else {
			realtimeScanResultText.setText(R.string.disabled);
		}

		// update history count
		String str = String.format(getString(R.string.privacy_history_count), PrivacyScanHistory.getInstance(appContext).count());
		historyResultCountText.setText(str);

		updateSdcardScanSwitch();

		super.onResume();
	}

	/* save current states */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	/* Lifecycle */
	@Override
	public void onStart() {
		super.onStart();
	}

}
