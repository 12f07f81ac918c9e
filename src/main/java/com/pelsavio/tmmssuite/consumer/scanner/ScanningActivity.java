/*
 * Shows the live progress of a scan run by a shared ScanThread and opens the result screen when
 * the scan ends. The thread reports through onStatusChanged and onProgress, which store counts in
 * fields and post a message code to ScanHandler, so all view updates happen on the handler's
 * looper. onStart either starts a fresh scan when the static toStartScan is set, or reattaches to
 * the existing ScanThread instance, and shows or hides the threat and privacy sections to match
 * it. Back and Up open a dialog that either leaves the scan running or cancels it; a cancel shows
 * a wait dialog until the finished message closes the activity. The static toStartScan, cancelFlag
 * and scanMode are shared by every instance and are set before launch.
 */
package com.pelsavio.tmmssuite.consumer.scanner;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelsavio.tmmssuite.featurecontrol.FeatureController;
import com.pelsavio.tmmssuite.hybridpatternsupport.antimalware.scan.ScanUIInterface;
import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.util.ServiceNotification4Ongoing;

import java.util.Objects;

import app.prefs2.ScanPrefs;
import app.realtime.ScanThread;
import app.util2.LogTag;
import app.util2.UiUtils;

public class ScanningActivity extends AppCompatActivity implements ScanUIInterface {

	private static final String TAG = LogTag.buildTag(ScanningActivity.class);

	/**
	 * Ids passed to showDialog; onCreateDialog builds the matching dialog.
	 */
	private static final int DIALOG_LICENSE_EXPIRED = 100;
	private static final int DIALOG_SHOW_BACKWARD = 200;

	/**
	 * Message codes that onStatusChanged and onProgress post to uiHandler.
	 */
	private static final int UI_INIT = -1;
	private static final int UI_UPDATE_PROGRESS = 2;
	private static final int UI_STOPPED_SHOW_RESULT = 3;
	private static final int UI_ERROR_STOPPED_SHOW_RESULT = 4;

	/**
	 * Read and cleared by onStart: true asks for a new scan, false means reattach to whatever
	 * ScanThread instance exists.
	 */
	public static boolean toStartScan = false;
	/**
	 * True after the user or the license dialog cancels the scan; the finish handlers then skip
	 * ScanResultActivity. Kept across recreation via the saved instance state.
	 */
	public static boolean cancelFlag = false;
	// 2 means privacy scan
	private static int scanMode = 0;

	private TextView threadNumber;
	private TextView scanNumber;
	private TextView appName;
	private TextView percentage;
	private TextView scanningText;
	private CircleProgress circleProgress = null;
	private ImageView scanningEffect = null;
	private LinearLayout threatLayout;
	private LinearLayout privacyLayout;
	private TextView privacyNumber = null;
	private Button cancelButton;
	private int progress = 0;
	private String currentFileName = null;
	private int scannedCount = 0;
	private int threatCount = 0;
	private int privacyRiskCount = 0;

	private ScanThread scanThread = null;

	/**
	 * Loaded in init from a resource and formatted with the int progress; stylePercentText expects
	 * the result to hold a "%".
	 */
	private String percentFormat = null;
	/**
	 * The dp sizes are turned into pixels in onCreate, before init, because init already calls
	 * stylePercentText with the pixel values.
	 */
	private final int largeSizeDp = 28;
	private int largeSizePx = 0;
	private final int smallSizeDp = 18;
	private int smallSizePx = 0;
	private final int paddingDp = 6;
	private int paddingPx = 0;
	/**
	 * State for the "searching" dots in updateProgress: the last name shown, how many dots come
	 * next (1 to 3) and when the name last changed.
	 */
	private String lastFileName = null;
	private long dotCount = 1;
	private long lastChangeTime = 0;

	/**
	 * Built while the activity is constructed, so it posts to the main looper.
	 */
	private final ScanHandler uiHandler = new ScanHandler();

	@SuppressLint("HandlerLeak")
	class ScanHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case UI_INIT:
					appName.setText(R.string.scan_initializing);
					stylePercentText(percentage, String.format(percentFormat, progress));
					threadNumber.setText(String.format("%d", 0));
					circleProgress.setMainProgress(0);
					circleProgress.setSubProgress(0);
					threadNumber.setText(buildCountLabel(R.string.findnumber, 0));
					scanNumber.setText(buildCountLabel(R.string.scannumber, 0));
					privacyNumber.setText(buildCountLabel(R.string.privacy_risk_found, 0));
					break;

				case UI_UPDATE_PROGRESS:
					updateProgress();
					break;

				// Normal end: stop the animation, give the thread this activity as result
				// interface, open the results unless cancelled, then close the wait dialog and
				// this screen.
				case UI_STOPPED_SHOW_RESULT:
					scanningEffect.clearAnimation();
					if (scanThread != null) {
						scanThread.setResultInterface(ScanningActivity.this);
					}
					Log.d(TAG, "scan finish, IsCancelFlag: " + cancelFlag);
					if (!cancelFlag) {
						Intent intent = new Intent(ScanningActivity.this, ScanResultActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}

					// Close progress dialog if already to exit the Activity
					dismissWaitDialog();
					finish();
					break;

				// Error end differs only by the toast and by starting ScanResultActivity without
				// FLAG_ACTIVITY_CLEAR_TOP.
				case UI_ERROR_STOPPED_SHOW_RESULT:
					scanningEffect.clearAnimation();
					Toast.makeText(getApplicationContext(), R.string.privacy_error_stop,
							Toast.LENGTH_LONG).show();
					if (scanThread != null) {
						scanThread.setResultInterface(ScanningActivity.this);
					}
					Log.d(TAG, "UI_ERROR_STOPPED_SHOW_RESULT, scan finish, IsCancelFlag: " + cancelFlag);
					if (!cancelFlag) {
						Intent intent = new Intent(ScanningActivity.this, ScanResultActivity.class);
						startActivity(intent);
					}

					// Close progress dialog if already to exit the Activity
					dismissWaitDialog();
					finish();
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Must run after setContentView, since every field here is looked up in that layout.
	 */
	private void init() {
		threadNumber = (TextView) findViewById(R.id.tv_thread_number);
		scanNumber = (TextView) findViewById(R.id.tv_scan_number);
		appName = (TextView) findViewById(R.id.tv_app_name);
		percentage = (TextView) findViewById(R.id.tv_percentage);
		scanningText = (TextView) findViewById(R.id.tv_scanning);
		if (scanMode == 2) {
			scanningText.setText(R.string.checking);
		}
		threatLayout = (LinearLayout) findViewById(R.id.ll_threat);
		privacyLayout = (LinearLayout) findViewById(R.id.ll_privacy);
		privacyNumber = (TextView) findViewById(R.id.tv_privacy_number);

		scanningEffect = (ImageView) findViewById(R.id.iv_scanning_effect);
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.scanning_inside_anim);
		scanningEffect.startAnimation(anim);

		circleProgress = (CircleProgress) findViewById(R.id.scanning_progress);
		circleProgress.setMainProgress(0);
		circleProgress.setSubProgress(0);

		cancelButton = (Button) findViewById(R.id.btn_scan_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cleared here so that a scan cancelled from this button still opens the result
				// screen when FINISHED arrives, unlike the back dialog's No button, which sets it.
				cancelFlag = false;
				// check if the scan is started.
				SharedPreferences pref = getSharedPreferences("SCAN_AU_SHARED", Context.MODE_PRIVATE);
				// Only the stored value "Running" counts as a live scan; "N/A" is the fallback
				// when nothing was written.
				String status = pref.getString("KEY_MANUAL_SCAN_STATUS", "N/A");

				if (ScanThread.getInstance() != null && ScanThread.getInstance().isAlive()
						&& status.equals("Running")) {
					ScanThread.getInstance().cancelScan();
					Log.d(TAG, "Scan thread is interrupted.");

					// The button stays disabled and the wait dialog stays up until a finish
					// message dismisses it and closes the activity.
					cancelButton.setClickable(false);
					showWaitDialog();
				} else {
					Log.d(TAG, "Scan thread already finished. So close UI immediately.");
					finish();
				}
			}
		});

		percentFormat = getResources().getString(R.string.scan_percent);
		stylePercentText(percentage, String.format(percentFormat, 0));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setDisplayShowHomeEnabled(true);
		this.getSupportActionBar().setIcon(R.drawable.ico_action_bar_tball);

		setContentView(R.layout.scanning_page);

		// Conversion done before init because init styles the initial percent text with these
		// sizes.
		largeSizePx = UiUtils.dpToPxTruncate(getApplicationContext(), largeSizeDp);
		smallSizePx = UiUtils.dpToPxTruncate(getApplicationContext(), smallSizeDp);
		paddingPx = UiUtils.dpToPxTruncate(getApplicationContext(), paddingDp);
        if (scanMode == 2){
			this.getSupportActionBar().setTitle(R.string.scanning_title_privacy);
		}else {
			this.getSupportActionBar().setTitle(R.string.scanning_title);
		}

        ScanPrefs.init(getApplicationContext());

		init();

		Log.d(TAG, "scanning_button_mergin_button: " + getResources().getDimension(R.dimen.scanning_button_mergin_button));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialogs shown with showDialog are created here and reused by the activity for later
		// calls with the same id.
		switch (id) {
			case DIALOG_SHOW_BACKWARD:
				Dialog dialog = new AlertDialog.Builder(this)
						.setMessage(getResources().getString(R.string.scanning_back_dialog))
						.setPositiveButton(R.string.scanning_back_dialog_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Yes keeps the scan going in the background: the thread gets this
								// activity as result interface and the screen closes.
								ScanThread.setScanning(true);
								if (scanThread != null) {
									scanThread.setResultInterface(ScanningActivity.this);
								}
								cancelFlag = false;
								finish();    // Close current activity
							}
						})
						.setNegativeButton(R.string.scanning_back_dialog_no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// No cancels the scan and sets cancelFlag, so the finish message
								// will not open results; with no thread reference nothing happens
								// beyond closing the dialog.
								ScanThread.setScanning(false);
								if (scanThread != null) {
									scanThread.cancelScan();
									cancelFlag = true;

									showWaitDialog();
								}
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
							}
						})
						.create();
				dialog.setCanceledOnTouchOutside(false);
				return dialog;

			case DIALOG_LICENSE_EXPIRED:
				// Not cancelable, so OK is the only way out: it disables the scan modules, cancels
				// any current ScanThread instance and closes the screen.
				dialog = new AlertDialog.Builder(this)
						.setMessage(getResources().getString(R.string.license_expired)).setCancelable(false)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								LicenseManager.disableThreatScanModules(getApplicationContext());
								dialog.dismiss();

								ScanThread.setScanning(false);
								scanThread = ScanThread.getInstance();
								if (scanThread != null) {
									scanThread.cancelScan();
									cancelFlag = true;
								}

								finish();
							}
						})
						.create();
				return dialog;

		}
		return null;
	}

	/**
	 * The wait dialog is dismissed before super.onDestroy so its window is not left attached to a
	 * destroyed activity.
	 */
	public void onDestroy() {
		dismissWaitDialog();
		super.onDestroy();

		if (scanThread != null) {
			scanThread.setResultInterface(this);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed and shows the confirm dialog instead of finishing directly.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showDialog(DIALOG_SHOW_BACKWARD);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int ItemId = item.getItemId();
		Log.d(TAG, "onOptionsItemSelected" + ItemId);
		// The action-bar Up arrow follows the same confirm path as Back.
		if (ItemId == android.R.id.home) {
			showDialog(DIALOG_SHOW_BACKWARD);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onStart, so a saved true value overrides the reset made there.
		cancelFlag = savedInstanceState.getBoolean("KEY_IS_CANCEL_FLAG");
	}

	protected void onResume() {
		Log.d(TAG, "ScanningActivity: In onResume, isToStartScan = " + toStartScan);
		super.onResume();

		// After a reattach, a thread that is already cancelled gets the wait dialog again, since a
		// progressDialog is not saved with the instance state.
		if (!toStartScan) {
			if (scanThread != null && scanThread.isCancelled()) {
				showWaitDialog();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		/* Save the item's values as part of instance state */
		outState.putBoolean("KEY_IS_CANCEL_FLAG", cancelFlag);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();

		// With neither feature enabled, the license dialog is shown and no scan thread is started
		// or attached.
		if (FeatureController.isFeatureEnabled(getApplicationContext(), FeatureController.Feature.THREAT_SCAN)
				|| FeatureController.isFeatureEnabled(getApplicationContext(), FeatureController.Feature.PRIVACY_SCAN)) {
			ScanThread.setScanning(false);
		} else {
			Log.d(TAG, "License expired!");
			showDialog(DIALOG_LICENSE_EXPIRED);
			return;
		}

		// Because this is cleared here, only a thread that is no longer alive takes the FINISHED
		// branch below.
		cancelFlag = false;

		// Fresh-scan path: reset the dot animation and consume the request so a later onStart
		// reattaches instead.
		if (toStartScan) {
			Log.d(TAG, "ScanningActivity: In onStart, is to start scan");
			lastFileName = null;
			dotCount = 1;
			lastChangeTime = SystemClock.elapsedRealtime();
			toStartScan = false;

			if (LicenseManager.isLicenseActive(getApplicationContext())) {
				ServiceNotification4Ongoing.clearOngoingNotification(getApplicationContext());
			}

			// The UI interface is set before start so the thread's first status reaches this
			// activity.
			scanThread = ScanThread.getOrCreate(getApplicationContext(), scanMode);
			scanThread.setUiInterface(this);

			// A live thread is not started again; a cancelled one is left alone and a running one
			// gets releaseScanner.
			if (!scanThread.isAlive()) {
				Log.d(TAG, "start scan");
				scanThread.start();
			} else {
				if (scanThread.isCancelled()) {
					Log.d(TAG, "Scan cancelled");
				} else {
					Log.d(TAG, "refresh progress");
					scanThread.releaseScanner();
				}
			}
		} else {
			// Reattach path: with no instance the screen stays at its initial values.
			Log.d(TAG, "ScanningActivity: In onStart, from notification");
			scanThread = ScanThread.getInstance();
			if (scanThread == null) {
				Log.d(TAG, "No ScanThread instance run.");
			} else {
				scanThread.setUiInterface(this);

				if (cancelFlag || !scanThread.isAlive()) {//scan has terminate
					// A dead thread is marked FINISHED; otherwise the running thread gets
					// releaseScanner as in the fresh path.
					scanThread.updateStatus(ScanStatus.FINISHED);
				} else {
					scanThread.releaseScanner();
				}
			}
		}

		// Sections follow the current ScanThread's scan kinds; with no instance both are hidden.
		if(isThreatScanEnabled()){
			Log.d(TAG, "do threat scan");
			threatLayout.setVisibility(View.VISIBLE);
		}else{
			Log.d(TAG, "don't do threat scan");
			threatLayout.setVisibility(View.GONE);
		}

		if(isPrivacyScanEnabled()){
			Log.d(TAG, "do privacy scan");
			privacyLayout.setVisibility(View.VISIBLE);
		}else{
			Log.d(TAG, "don't do privacy scan");
			privacyLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Counts are stored before posting so the handler reads the latest values; statuses other than
	 * INIT, FINISHED and ERROR_STOPPED only update the counts.
	 */
	@Override
	public void onStatusChanged(ScanStatus status, int scannedCount, int threatCount, int privacyRiskCount) {

		this.threatCount = threatCount;
		this.scannedCount = scannedCount;
		this.privacyRiskCount = privacyRiskCount;

		if (status == ScanStatus.INIT) {
			uiHandler.sendEmptyMessage(UI_INIT);
		}
		if (status == ScanStatus.FINISHED) {
			uiHandler.sendEmptyMessage(UI_STOPPED_SHOW_RESULT);
		}
		if (status == ScanStatus.ERROR_STOPPED) {
			uiHandler.sendEmptyMessage(UI_ERROR_STOPPED_SHOW_RESULT);
		}
	}

	/**
	 * Stores all values and posts one update; the handler reads whatever fields hold when it runs.
	 */
	@Override
	public void onProgress(int progress, String fileName, int scannedCount, int threatCount, int privacyRiskCount) {
		this.progress = progress;
		this.currentFileName = fileName;
		this.scannedCount = scannedCount;
		this.threatCount = threatCount;
		this.privacyRiskCount = privacyRiskCount;

		uiHandler.sendEmptyMessage(UI_UPDATE_PROGRESS);
	}


	/**
	 * Any exception from dismiss is swallowed; the field is cleared either way so showWaitDialog
	 * can build a new dialog.
	 */
	private void dismissWaitDialog() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception skip) {
				progressDialog = null;
			}
		}
	}

	/**
	 * For label "Scanned" and count 42 the text is "Scanned 42", numLength is 2, the style spans
	 * cover the label and space (0 to len-2) and the grey span covers the last 2 characters.
	 */
	private SpannableString buildCountLabel(int strId, int count) {
		String countText = Integer.toString(count);
		int numLength = countText.length();

		SpannableString spannable = new SpannableString(getResources().getString(strId) + " " + count);
		spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length() - numLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.darthgrey)), spannable.length() - numLength, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new StyleSpan(Typeface.NORMAL), 0, spannable.length() - numLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}

	/**
	 * False when no ScanThread instance exists.
	 */
	private boolean isPrivacyScanEnabled(){
		ScanThread scanThread = ScanThread.getInstance();
		if (scanThread == null) {
			return false;
		}
		return scanThread.isPackageScan();
	}

	/**
	 * False when no ScanThread instance exists.
	 */
	private boolean isThreatScanEnabled(){
		ScanThread scanThread = ScanThread.getInstance();
		if (scanThread == null) {
			return false;
		}
		return scanThread.isAppScan();
	}

	/**
	 * Both circle bars get the same value, e.g. progress 45 fills both to 45 and formats
	 * percentFormat with 45.
	 */
	private void updateProgress() {
		circleProgress.setSubProgress(progress);
		circleProgress.setMainProgress(progress);
		stylePercentText(percentage, String.format(percentFormat, progress));

		long nowTime = SystemClock.elapsedRealtime();
		// Zero scanned keeps the initializing text; a null or empty file name leaves the previous
		// text in place.
		if (scannedCount == 0) {
			appName.setText(R.string.scan_initializing);
		} else if (currentFileName != null && currentFileName.length() > 0) {
			// Same name as before: once 3000 ms have passed since it changed, each update shows
			// the searching text with 1, 2, then 3 dots and starts over at 1. lastChangeTime is
			// not moved here, so after that point every update with the same name advances the
			// dots.
			if (Objects.equals(lastFileName,currentFileName)) {
				// The same file name as last scanned file, add \ remove different count of dots after file name for duration of time
				if (!scanThread.isCancelled() && nowTime - lastChangeTime >= 3000) {
					// 3 seconds has passed
					Log.d(TAG, "File name is same as last scanned one for long time, show \"searching\" text");
					StringBuilder builder;
					if (isThreatScanEnabled()) {
						builder = new StringBuilder(getString(R.string.scan_searching_file));
					}else{
						builder = new StringBuilder(getString(R.string.check_searching_file));
					}
					for (int i = 0; i < dotCount; i++) {
						builder.append(".");
					}

					dotCount = dotCount + 1;
					if (dotCount > 3) {
						dotCount = 1;
					}

					appName.setText(builder.toString());
				}
			} else {
				// A new name resets the dot cycle and the 3-second timer.
				appName.setText(currentFileName);
				lastFileName = currentFileName;
				dotCount = 1;
				lastChangeTime = SystemClock.elapsedRealtime();
			}
		}
		threadNumber.setText(buildCountLabel(R.string.findnumber, threatCount));
		scanNumber.setText(buildCountLabel(R.string.scannumber, scannedCount));
		privacyNumber.setText(buildCountLabel(R.string.privacy_risk_found, privacyRiskCount));
	}

	/**
	 * For "%45" the index is 0: padding is -paddingPx, "%" is small and "45" large and bold. For
	 * "45%" the number is large and bold and the last character small. With no "%" the view keeps
	 * its previous text.
	 */
	private void stylePercentText(TextView tv, String progress) {
		SpannableString spannable = new SpannableString(progress);
		int len = spannable.length();

		int index = progress.indexOf("%");
		if (index == -1) {
			// Something is going wrong, don't style the text
			return;
		}

		if (index == 0) {
			// Adjust view padding to align it.
			tv.setPadding(-paddingPx, 0, 0, 0);
			//set "%" font size
			spannable.setSpan(new AbsoluteSizeSpan(smallSizePx), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			//set "number" font size
			spannable.setSpan(new AbsoluteSizeSpan(largeSizePx), 1, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// enlarged percentage text bold
			spannable.setSpan(new StyleSpan(Typeface.BOLD), 1, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			// Adjust view padding to align it.
			tv.setPadding(paddingPx, 0, 0, 0);
			// set "number" font size
			spannable.setSpan(new AbsoluteSizeSpan(largeSizePx), 0, len - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			//set "%" font size
			spannable.setSpan(new AbsoluteSizeSpan(smallSizePx), len - 1, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// enlarged percentage text bold
			spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, len - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		tv.setText(spannable);
	}

	/**
	 * Read by onCreate for the title and by init for the scanning label, so it must be set before
	 * the activity starts; the static value persists to later launches.
	 */
	public static void setScanMode(int mode) {
		scanMode = mode;
	}

	/**
	 * At most one wait dialog exists; null means none is showing.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Does nothing while a dialog exists. The dialog is not cancelable, so Back does not close it;
	 * exceptions from show are swallowed and the field stays set.
	 */
	private void showWaitDialog() {
		if (progressDialog != null) {
			return;
		}
		progressDialog = new ProgressDialog(this);
		String msg = getResources().getString(R.string.wait);
		progressDialog.setMessage(msg);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
				return false;
			}
		});

		try {
			progressDialog.show();
		} catch (Exception skip) {}
	}
}
