/*
 * Shows the threat scanner's protection state and starts manual scans. onActivityCreated sets
 * appContext and scanEngine and binds the views that the update methods read. It runs before
 * onStart, which redraws the icon and texts, and before onResume, which redraws the background
 * from the network state. Pressing Scan first checks the license, then looks for a running update
 * or manual scan. If there is no conflict, it either starts ScanningActivity when a network is
 * active or opens NetworkAlert4Cloud, whose result code 1 starts the same scan in
 * onActivityResult. refreshStatus lets the host redraw everything on demand.
 */
package com.pelsavio.tmmssuite.consumer.scanner.threat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import update.UpdateManager;

import com.pelsavio.tmmssuite.HelpActivity;
import com.pelsavio.tmmssuite.antimalware.scan.NetworkAlert4Cloud;
import com.pelsavio.tmmssuite.consumer.scanner.ScanningActivity;
import com.pelsavio.tmmssuite.featurecontrol.FeatureController;
import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import app.notification.ScanNotifier;
import app.prefs2.AppPrefs;
import app.prefs2.ScanPrefs;
import app.realtime.ScanThread;
import app.util.NetworkStatus;
import app.util2.LogTag;

public class StatusFragment extends Fragment {

	private static final String TAG = LogTag.buildTag(StatusFragment.class);

	/**
	 * Preferences that supply the real-time scan, SD card and feature-disabled flags. Set in
	 * onActivityCreated.
	 */
	private AppPrefs scanEngine = null;

	private LinearLayout statusImageLayout = null;
	private TextView cloudStatusView = null;
	private TextView antimalwareStatusView = null;
	private TextView moreInfoView = null;
	private Button scanButton = null;
	/**
	 * Application context, set in onActivityCreated and used afterwards by listeners, intents and
	 * dialogs.
	 */
	private Context appContext = null;
	
	private void initViews() {
		statusImageLayout = (LinearLayout) getActivity().findViewById(R.id.ll_status_image);

		cloudStatusView = (TextView) getActivity().findViewById(R.id.cloud_scan_status);
		antimalwareStatusView = (TextView) getActivity().findViewById(R.id.antimalware_status);
		moreInfoView = (TextView) getActivity().findViewById(R.id.threatscan_more_info);
		moreInfoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openHelpPage();
			}
		});

		scanButton = (Button) getActivity().findViewById(R.id.bt_scan);
		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the THREAT_SCAN feature is off, no other check runs, and the dialog ends by
				// closing the activity.
				if (!FeatureController.isFeatureEnabled(appContext, FeatureController.Feature.THREAT_SCAN)) {
					Log.d(TAG, "License expired!");
					// Show license expired dialog.
					showLicenseExpiredDialog();
				} else {
					Log.d(TAG, "ThreatScanner click ScanNow");

					// conflict type: 2 = auto update running, 8 = manual scan running
					int manualScanConflict = 0;
					// The update check comes first, so if an update and a manual scan are both
					// running, the conflict type is 2.
					if (UpdateManager.isUpdating()) {
						manualScanConflict = 2;
						Log.d(TAG, "Yes,ManualScanConflictWithAU.");
					} else if (hasManualScanRunning(StatusFragment.this)) {
						manualScanConflict = 8;
					}

					if (manualScanConflict == 0) {
						ScanNotifier.clearNotifications(getAppContext(StatusFragment.this));
						
						Log.d(TAG, "No, no conflict,startActivity:ScanningActivity.");

						scanEngine.isSdcardSwitch();
						ScanningActivity.setScanMode(1);

						ConnectivityManager connectivityManager = (ConnectivityManager) getAppContext(StatusFragment.this)
								.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
						// An active or connecting network starts the scan at once. The toStartScan
						// flag and the scanning preference are set before the activity is
						// launched.
						if (netInfo != null && netInfo.isConnectedOrConnecting()) {
							ScanningActivity.toStartScan = true;
							ScanPrefs.setScanning(true);

							Intent startScanIntent = new Intent(getAppContext(StatusFragment.this), ScanningActivity.class);
							startScanIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startScanIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(startScanIntent);
						} else {
							// With no network, the alert activity is opened for a result, and
							// onActivityResult starts the scan when it returns code 1.
							Intent startScanIntent = new Intent(getAppContext(StatusFragment.this), NetworkAlert4Cloud.class);
							startActivityForResult(startScanIntent, 0);
						}
					} else {
						showScanConflictDialog(manualScanConflict);
					}
				}
			}
		});
	}

	private boolean isCloudReady() {
		// ScanPrefs is initialised before the first-scan-alert flag is read. A false flag makes
		// the screen show the scan alert text and the attention icon.
		ScanPrefs.init(getActivity().getApplicationContext());
		return ScanPrefs.isFirstScanAlert();
	}
	
	private boolean isNetworkConnected() {
		NetworkStatus network = new NetworkStatus(appContext);
		boolean isConnected = network.isConnected();
		Log.w(TAG, "Netowrk status is "+isConnected);
		return isConnected? true : false;
	}

	private boolean isManualScanRunning() {
		// Reads the manual scan status stored under SCAN_AU_SHARED. A missing key yields N/A and
		// therefore false.
		SharedPreferences sp = appContext.getSharedPreferences("SCAN_AU_SHARED",
				Context.MODE_PRIVATE);
		String manualScanStatus = sp.getString("KEY_MANUAL_SCAN_STATUS", "N/A");

		if (manualScanStatus.equals("Running")) {
			// A Running status counts only if the scan thread is also doing a package scan.
			return ScanThread.getInstance().isPackageScan();
		}

		return false;
	}
	
	/**
	 * The given text is shown only when the cloud is ready and real-time scanning is on. Otherwise
	 * the scan alert text or the unprotected text replaces it.
	 */
	private void setCloudStatusText(int resourceId) {
		if (!isCloudReady()) {
			cloudStatusView.setText(R.string.antimalware_desc_scan_alert);
		} else if(scanEngine.isRtScan()){
			cloudStatusView.setText(resourceId);
		}else{
			cloudStatusView.setText(R.string.antimalware_desc_unprotected_byscan);
		}
	}

	private void updateCloudDescription() {
		int retId;
		// Example: with the network up, the feature-disabled flag true and PRIVACY_SCAN enabled,
		// this picks cloud_and_privacy_desc. If either of those two is false, it picks
		// only_cloud_scan_desc.
		if(!isNetworkConnected()){
			retId = R.string.no_internet_desc;
		}else if (!scanEngine.isFeatureDisabled()
				|| !FeatureController.isFeatureEnabled(getActivity().getApplicationContext(), FeatureController.Feature.PRIVACY_SCAN)) {
			retId = R.string.only_cloud_scan_desc;
		} else {
			retId = R.string.cloud_and_privacy_desc;
		}

		// setCloudStatusText may still replace this choice based on cloud readiness and real-time
		// scanning.
		setCloudStatusText(retId);
	}
	
	private void updateStatusIcon() {
		ImageView antiMalwareIcon = (ImageView) getActivity().findViewById(R.id.antimalware_status_icon);
		// The protected state needs both a ready cloud and real-time scanning. If either is
		// missing, the risk state is shown.
		if(!isCloudReady() || !scanEngine.isRtScan()) {
			antiMalwareIcon.setBackgroundResource(R.drawable.icon_status_attention);
			antimalwareStatusView.setText(R.string.status_risk);
		} else {
			antiMalwareIcon.setBackgroundResource(R.drawable.icon_status_protected);
			antimalwareStatusView.setText(R.string.status_protected);
		}

		// The description is recomputed on each icon update, so the status text and the
		// description follow the same flags.
		updateCloudDescription();
	}
	
	private void updateStatusBackground() {
		// The background depends only on the network state, not on the protection status.
		if(!isNetworkConnected()) {
			statusImageLayout.setBackgroundResource(R.drawable.bg_scanner_disconnected);
		}else {
			statusImageLayout.setBackgroundResource(R.drawable.bg_scanner_enabled);
		}
	}

	/**
	 * Opens the conflict activity by its class name and passes 2 or 8 in Au_Scan_Conflict_Type.
	 */
	private void showScanConflictDialog(int manualscanConflict) {
		Intent i = new Intent();
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		i.setClassName(appContext.getPackageName(), "com.pelsavio.tmmssuite.antimalware.scan.ConflictDialog");
		i.putExtra("Au_Scan_Conflict_Type", manualscanConflict);
		startActivity(i);
	}
	
	private void openHelpPage() {
		Intent helpIntent = new Intent(appContext, HelpActivity.class);
		// The anchor extra selects the help section to show.
		helpIntent.putExtra("anchor", "#App Scanner");
		startActivity(helpIntent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          setRetainInstance(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated");
		
		appContext = getActivity().getApplicationContext();
		scanEngine = AppPrefs.getInstance(appContext);
		initViews();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.threat_status_fragment,
				container, false);
		return result;
	}
	
	protected void showLicenseExpiredDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The dialog cannot be cancelled, so the only way out is OK, which disables the threat
		// scan modules and finishes the host activity.
		builder.setMessage(getResources().getString(R.string.license_expired)).setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						LicenseManager.disableThreatScanModules(getAppContext(StatusFragment.this));
						dialog.dismiss();
						getActivity().finish();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Views and scanEngine are bound in onActivityCreated, which runs before onStart.
		updateStatusIcon();
	}

	/**
	 * Called by the host activity when the scan status changes. It redraws the icon, the texts and
	 * the background together.
	 */
	public void refreshStatus() {
		Log.d(TAG, "onStatusChanged");

		updateStatusIcon();
		updateStatusBackground();
	}

	@Override
	public void onResume() {
		updateStatusBackground();
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Any result code 1 starts the scan, whatever the request code, by repeating the
		// connected-network path from the Scan button.
		if (resultCode == 1) {
			ScanningActivity.toStartScan = true;
			ScanPrefs.setScanning(true);

			Intent startScanIntent = new Intent(appContext, ScanningActivity.class);
			startScanIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startScanIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(startScanIntent);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * These static accessors let code outside this class, such as anonymous listeners, reach the
	 * fragment's private fields and methods.
	 */
	static Context getAppContext(StatusFragment status) {
	    return status.appContext;
	}
	
	static AppPrefs getScanEngine(StatusFragment status) {
	    return status.scanEngine;
	}
	
	static boolean hasManualScanRunning(StatusFragment status) {
	    return status.isManualScanRunning();
	}
	
	static void showConflictDialogFor(StatusFragment status, int manualscanConflict) {
	    status.showScanConflictDialog(manualscanConflict);
	}
	
	static void openHelpPageFor(StatusFragment status) {
	    status.openHelpPage();
	}
	
	static String getLogTag() {
	    return TAG;
	}
}
