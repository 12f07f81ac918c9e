/*
 * Shows the welcome and license screen and moves the user on to login. On creation it loads the
 * GUID (closing if none is available), saves an account built from the GUID, a resolved locale
 * code and the device model, and may open the transfer notice or the data license screen on top.
 * Accept marks the license accepted, goes through the notification permission screen when needed,
 * then fetches remote config behind a progress dialog. When the fetch ends, the callback opens
 * LolaLoginActivity with the push dialog extras copied from this intent and closes this screen.
 * When debug flags are on, two extra links open diagnostic screens.
 */
package com.pelsavio.tmmssuite.consumer.login.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelsavio.fcm.PushIntents;
import com.pelsavio.frc.RemoteConfigMgr;
import com.pelsavio.tmmssuite.antimalware.facility.DirSizeCalcThreadExecutor;
import com.pelsavio.tmmssuite.consumer.main.ui.LolaErrorSettingActivity;
import com.pelsavio.tmmssuite.consumer.main.ui.RemoteConfigViewerActivity;
import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.service.AppPreferences;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.tracker.FireBaseTracker;
import com.pelsavio.tmmssuite.util.ServiceNotification4EULA;

import java.util.Date;
import java.util.Locale;
import java.util.List;

import app.prefs2.ScanPrefs;
import app.scan.ScanUtils;
import app.util2.DebugFlags;
import app.util2.GuidManager;
import app.util2.LinkTouchMethod;
import app.util2.LocaleMap;
import app.util2.LogTag;
import app.util2.PermissionHelper;

import linkify.LinkifyUtil;

public class WelcomeActivity extends AppCompatActivity implements View.OnClickListener, RemoteConfigMgr.FetchCallback {

    private static final String TAG = LogTag.buildTag(WelcomeActivity.class);

    private AppPreferences settings;

    private Button acceptButton;
    private TextView closeText;
    private NetworkJobManager jobManager;
    private TextView policyText;
    private ProgressDialog progressDialog;

    private void bindViews() {
        acceptButton = this.findViewById(R.id.btn_welcome_accept);
        policyText = this.findViewById(R.id.welcome_policy);
        closeText = this.findViewById(R.id.welcome_close);
    }

    private void setupPolicyText() {
        // Links are added first; the movement method then makes them respond to taps.
        LinkifyUtil.addLinks(policyText);
        policyText.setMovementMethod(LinkTouchMethod.getInstance());
    }

    private void setupClickListeners() {
        acceptButton.setOnClickListener(this);
        closeText.setOnClickListener(this);

        // Both debug-only links stay hidden unless debug flags are enabled; when enabled they are
        // underlined, shown and routed to onClick.
        if (DebugFlags.isDebugEnabled()) {
            TextView btnLolaErrorSetting = findViewById(R.id.btn_lolaerror_setting);
            btnLolaErrorSetting.setPaintFlags(btnLolaErrorSetting.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            btnLolaErrorSetting.setVisibility(View.VISIBLE);
            btnLolaErrorSetting.setOnClickListener(this);
        }

        if (DebugFlags.isDebugEnabled()) {
            TextView tvRemoteConfigViewer = findViewById(R.id.tv_remote_config_viewer);
            tvRemoteConfigViewer.setPaintFlags(tvRemoteConfigViewer.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            tvRemoteConfigViewer.setVisibility(View.VISIBLE);
            tvRemoteConfigViewer.setOnClickListener(this);
        }
    }

    private void openDataEula() {
        Intent i = new Intent(this, DataEulaCheckActivity.class);
        startActivity(i);
    }

    private void openTransferEula() {
        Intent i = new Intent(this, TransferEulaNoticeActivity.class);
        startActivity(i);
    }

    /**
     * Does its work only once: it enables analytics, logs either a new-license or a normal
     * acceptance, requests a forced scan after a new license, clears the new-license flag, and
     * records the first logon time. A second call, such as the one in startRemoteConfigSync after
     * the permission screen, does nothing.
     */
    private void markEulaAccepted() {
        if (! settings.isEulaAccepted()) {
            settings.setEulaAccepted(true);

            // Enable usage log
            FireBaseTracker tracker = FireBaseTracker.getInstance(this);
            tracker.setAnalyticsEnabled(true);

            if (settings.isRequireNewEula()) {
                tracker.logNewEulaAccepted();
                settings.setDoForceScanAfterNewEula(true);
            } else {
                tracker.logEulaAccepted();
            }
            
            settings.setRequireNewEula(false); // reset
            
            // -1 means no first logon time has been recorded yet.
            if (ScanPrefs.getFirstLogOnTime() == -1) {
                long firstLoginTime = new Date().getTime();
                ScanPrefs.setFirstLogOnTime(firstLoginTime);
            }
        }
    }

    private void startRemoteConfigSync() {
        markEulaAccepted();
        
        // Cancel EULA notification
        ServiceNotification4EULA.cancelNotification(getApplicationContext());

        Log.e(TAG, "Start RemoteConfig sync");

        // The dialog cannot be dismissed by the user, and while it shows, isFetchInProgress
        // reports true.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(getString(R.string.wait));
        progressDialog.show();
        // The no-argument Handler is bound to the looper of the calling thread, here the main
        // thread.
        RemoteConfigMgr.getInstance().fetch(this, new Handler());
    }

    @Override
    public void onFetchFinished(boolean fetchSucceed) {
        Log.e(TAG, "RemoteConfig sync finished");
        // Dismiss progress dialog
        if (progressDialog != null && progressDialog.isShowing() && (!isFinishing())) {
            progressDialog.dismiss();
        }

        Intent intent = new Intent(this, LolaLoginActivity.class);
        // Dialog extras from the intent that started this screen are passed on to the login
        // screen.
        PushIntents.copyDialogExtras(getIntent(), intent);
        startActivity(intent);

        finish();
    }

    @Override
    public boolean isFetchInProgress() {
        return progressDialog != null && progressDialog.isShowing();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1000 is the request code used when opening NotificationPermRequestActivity in onClick.
        if (requestCode == 1000) {
            Log.d(TAG, "Returned from notification permission request dialog");
            // The result code is not checked; continue either way.
            startRemoteConfigSync();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Accept button
            case R.id.btn_welcome_accept:
                // When notification settings need opening, the license is marked accepted now and
                // the sync waits until the permission screen returns; otherwise the sync starts at
                // once.
                if (PermissionHelper.shouldOpenNotificationSettings(WelcomeActivity.this)) {
                    markEulaAccepted();
                    Intent i = new Intent(this, NotificationPermRequestActivity.class);
                    startActivityForResult(i, 1000);
                } else {
                    startRemoteConfigSync();
                }

                // Runs in both branches; each storage root has its own try block, so one failing
                // root does not skip the others.
                if (PermissionHelper.hasStorageAccess(getApplicationContext())) {
                    List<String> roots = ScanUtils.getExternalStorageRoots(getApplicationContext());
                    for (String dir : roots) {
                        Log.d(TAG, "externalDir: " + dir);
                        try {
                            DirSizeCalcThreadExecutor.getInstance().ensureMonitored(dir, false);
                        } catch (Exception ex) {
                            Log.e(TAG, "startDirSizeMonitor exception: " + ex.getMessage());
                        }
                    }
                }
                break;
            // Close button
            case R.id.welcome_close:
                finish();
                break;
            case R.id.btn_lolaerror_setting:
                Intent i = new Intent();
                i.setClass(this, LolaErrorSettingActivity.class);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Log.e(TAG, "No browser is available");
                    Toast.makeText(this, R.string.toast_error_message_for_no_browser, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_remote_config_viewer:
                i = new Intent();
                i.setClass(this, RemoteConfigViewerActivity.class);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Log.e(TAG, "No browser is available");
                    Toast.makeText(this, R.string.toast_error_message_for_no_browser, Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        settings = AppPreferences.getInstance(this);
        jobManager = NetworkJobManager.getInstance(this.getApplicationContext());

        /*
         * Load GUID
         */
        GuidManager.init(this.getApplicationContext());
        // Without a GUID the screen closes before any layout is shown.
        final String guid = GuidManager.getGuid();
        if (guid == null) {
            Log.e(TAG, "can not get guid");
            finish();
            return;
        }

        Locale locale = getResources().getConfiguration().locale;
        // Locale.toString gives a form such as "ja_JP", which LocaleMap maps to the code saved
        // with the account.
        final String globalCode = locale.toString();
        final String localeCode = LocaleMap.resolveLocale(globalCode);

        String model = Build.MODEL;
        jobManager.saveAccount(guid, localeCode, model);

        /*
         * Render welcome screen
         */
        setContentView(R.layout.activity_welcome_new);

        bindViews();
        setupClickListeners();
        setupPolicyText();

        // A required new license opens the transfer notice, whose accept button leads on to the
        // data license screen; otherwise the data license screen opens only if DCN has not been
        // accepted.
        if (settings.isRequireNewEula()) {
            openTransferEula();
        } else {
            if (!AppPreferences.getInstance(this).isDcnAccepted()) {
                openDataEula();
            }
        }
    }

}
