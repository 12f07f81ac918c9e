/*
 * Shows a full-screen alert for one of two scan findings, a fake app or an unsafe network, and
 * leads the user from it to uninstalling the app or changing networks. Incoming intents are parsed
 * into fields and a status, and each status change calls updateView to redraw the shared text
 * views and buttons. The status is static, so every instance shares it and other code reads it
 * through getStatus. The alert closes itself when stopped unless it is waiting for the system
 * uninstall screen, and opening a new one finishes the previous one tracked by UiUtils.
 */
package com.pelsavio.billingsecurity.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.billingsecurity.common.NetworkUtils;
import com.pelsavio.billingsecurity.common.Utility;
import com.pelsavio.billingsecurity.common.EvriVoDataLayer;
import com.pelsavio.tmmssuite.core.sys.Log;
import com.pelsavio.tmmssuite.feedback.RateDialogPopupController;
import com.pelsavio.tmmssuite.tracker.FireBaseTracker;

import app.prilavan.PackageRecord;

import resources.ViewIds;
import resources.LayoutIds;
import resources.ResourceIds;

import app.util2.UiUtils;
import app.util2.LinkTouchMethod;

import linkify.LinkifyUtil;

public class BillingAlertActivity extends Activity {

    TextView titleText;
    TextView hintText;
    TextView linkText;
    TextView messageText;
    TextView detailText;
    TextView sizeText;
    TextView actionText;
    Button primaryButton;
    Button secondaryButton;
    RelativeLayout detailLayout;
    private String packageName;
    private String appLabel;
    private String originalUrl;
    private String connectionName;
    private boolean isFakeApp = false;
    /**
     * netConnected and wifiResult are filled only from a scan-completed intent; the network alert
     * is offered when the device is connected and NetworkUtils does not report wifiResult as safe.
     */
    private boolean netConnected;
    private boolean isWifi;
    /**
     * Set only in onActivityResult after the uninstall screen returns, so the rate prompt on
     * dismiss follows only an uninstall made through that screen.
     */
    private boolean appDeleted;
    private int wifiResult = 0;

    /**
     * Shared across instances and starts as AlertFake; EMPTY means no alert is showing and makes
     * updateView change nothing.
     */
    private static Status currentStatus = Status.AlertFake;
    /**
     * Keeps onStop from finishing the activity while the system uninstall screen covers it.
     */
    private boolean waitingForUninstall = false;

    public static enum Status {
        AlertFake,
        AlertNet,
        FakeUninstalled,
        EMPTY;

        private Status() {
        }
    }

    private static final int REQ_CODE_UNINSTALL = 3000;

    private void showFakeAlertStatus() {
        currentStatus = Status.AlertFake;
        updateView();
    }

    private void setUninstalledStatus() {
        currentStatus = Status.FakeUninstalled;
        updateView();
    }

    private void setNetAlertStatus() {
        currentStatus = Status.AlertNet;
        updateView();
    }

    /**
     * Returns true only when the package manager throws NameNotFoundException; an empty package
     * name or any other error counts as still installed.
     */
    private boolean isAppUninstalled() {
        boolean isDeletedFlg = false;
        try {
            PackageManager packageManager = this.getPackageManager();
            if (!TextUtils.isEmpty(packageName)) {
                packageManager.getPackageInfo(packageName, PackageManager.GET_SERVICES);
            }

        } catch (PackageManager.NameNotFoundException e) {
            isDeletedFlg = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.debug("isDeletedFlg = " + isDeletedFlg);
        return isDeletedFlg;
    }

    /**
     * Returns null when the package is not found, which String.format later prints as the text
     * "null" in the message.
     */
    private String getAppLabel(String pkgName) {
        ApplicationInfo info = null;
        Context appContext = getApplicationContext();
        PackageManager pm = appContext.getPackageManager();

        try {
            info = pm.getApplicationInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {

        }

        String label = info != null ? pm.getApplicationLabel(info).toString() : null;

        return label;
    }

    public static String getOneBinaryPackage() {
        return "com.pelsavio.tmmssuite.onebinary.release";
    }

    public static Status getStatus() {
        return currentStatus;
    }

    /**
     * Each action fills a different set of fields. An empty or unknown action, a missing package
     * name for a fake alert, or a missing result bundle finishes the activity.
     */
    private void parseIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            Log.debug("parseIntent: action = " + action);

            if (TextUtils.isEmpty(action)) {
                Log.error("[ERROR] intent action null");
                finish();
                return;
            }

            if (action.equals("com.pelsavio.tmmssuite.action.BillingSecurity_scan_fake")) {

                packageName = intent.getStringExtra("key_pkg_name");
                originalUrl = intent.getStringExtra("key_ori_url");

                if (!TextUtils.isEmpty(packageName)) {
                    appLabel = getAppLabel(packageName);
                    showFakeAlertStatus();
                } else {
                    Log.error("[ERROR] package name not set");
                    finish();
                }
                return;
            }

            if (action.equals("com.pelsavio.tmmssuite.action.BillingSecurity_scan_net_unsafe")) {
                // A missing extra defaults to wifi, which later selects the wifi details and the
                // wifi settings screen.
                isWifi = intent.getBooleanExtra("key_is_wifi", true);
                connectionName = intent.getStringExtra("key_connection_name");

                setNetAlertStatus();
                return;
            }

            if (action.equals("com.pelsavio.tmmssuite.action.BillingSecurity_scan_completed")) {
                Bundle bdl = intent.getBundleExtra("key_result_content");
                if ( bdl != null ) {
                    String pkgName = bdl.getString("key_pkg_name");
                    this.packageName = pkgName;
                    // Without a package name the result can still raise a network alert, but never
                    // the fake-app alert.
                    if ( TextUtils.isEmpty(pkgName) ) {
                        Log.error("[ERROR] package name not set");
                        isFakeApp = false;
                    } else {
                        isFakeApp = bdl.getBoolean("key_is_fake_app");
                        originalUrl = bdl.getString("key_ori_url");
                        appLabel = getAppLabel(this.packageName);
                    }
                    netConnected = bdl.getBoolean("key_net_capable");
                    wifiResult = bdl.getInt("key_wifi_result");
                    isWifi = bdl.getBoolean("key_is_wifi");
                    connectionName = bdl.getString("key_connection_name");

                    // The fake-app alert wins unless a network alert is already showing. Example:
                    // isFakeApp true while AlertNet is current skips this, so an unsafe connection
                    // redraws the network alert and a safe one finishes.
                    if (isFakeApp && BillingAlertActivity.Status.AlertNet != currentStatus) {
                        showFakeAlertStatus();
                        return;
                    }
                    // Reached when no fake alert was raised; a clean result finishes the activity
                    // without showing anything.
                    if (netConnected && !NetworkUtils.isStatusSafe(wifiResult)) {
                        setNetAlertStatus();
                        return;
                    }


                    Log.debug("IsFakeApp = " + isFakeApp);
                    Log.debug("IsNetConnected = " + netConnected);
                    Log.debug("Status = " + BillingAlertActivity.getStatus());
                    Log.debug("isWifiSafe = " + NetworkUtils.isStatusSafe(wifiResult));
                    Log.debug("Finish now");
                    finish();
                    return;
                }else{
                    Log.error("[ERROR] data null");
                    finish();
                    return;
                }
            }

            Log.error("[ERROR] unknown intent action");
            finish();
        } else {
            Log.error("[ERROR] intent null");
            finish();
        }
    }

    public static void resetStatus() {
        currentStatus = Status.EMPTY;
    }

    private void launchUninstallIntent() {
        Uri packageUri = Uri.parse("package:" + packageName);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
        uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(uninstallIntent, REQ_CODE_UNINSTALL);
        // Set after launching so that the onStop caused by the uninstall screen keeps this
        // activity alive.
        waitingForUninstall = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.debug("onActivityResult()");

        waitingForUninstall = false;

        switch (requestCode) {
            case REQ_CODE_UNINSTALL:
                // Short-circuit evaluation means appDeleted is assigned only while the fake alert
                // is still current; it then records whether the package is gone.
                if ((currentStatus == Status.AlertFake) && (appDeleted = isAppUninstalled())) {
                    setUninstalledStatus();
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.billing_alert);
        primaryButton = (Button) findViewById(ViewIds.btn_primary);
        secondaryButton = (Button) findViewById(ViewIds.btn_secondary);
        titleText = (TextView) findViewById(ViewIds.tv_title);
        titleText.setSingleLine(false);
        hintText = (TextView) findViewById(ViewIds.tv_hint);
        detailText = (TextView) findViewById(ViewIds.tv_detail);
        messageText = (TextView) findViewById(ViewIds.tv_message);
        actionText = (TextView) findViewById(ViewIds.tv_action);
        detailLayout = (RelativeLayout) findViewById(ViewIds.layout_detail);
        sizeText = (TextView) findViewById(ViewIds.tv_size);
        linkText = (TextView) findViewById(ViewIds.tv_link);

        // Finishes any other alert still showing so only the newest stays on screen, then
        // registers this one as current.
        Activity previousActivity = UiUtils.getCurrentActivity();
        if (previousActivity != null && !previousActivity.isFinishing()) {
            Log.debug("Close other fake app dialog");
            previousActivity.finish();
        }

        UiUtils.setCurrentActivity(this);
        linkText.setMovementMethod(LinkTouchMethod.getInstance());

        primaryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UiUtils.updateLastDataTime();
                // From the fake alert, a pending unsafe-network result is shown next instead of
                // closing. Example: a fake app found on unsafe wifi; the first tap switches to the
                // network alert and a second tap closes it.
                if (Status.AlertNet != currentStatus && Status.FakeUninstalled != currentStatus && netConnected && !NetworkUtils.isStatusSafe(wifiResult)) {
                    setNetAlertStatus();
                } else {
                    if (currentStatus == Status.AlertNet) {
                        FireBaseTracker.getInstance(BillingAlertActivity.this.getApplicationContext()).logUnsafeWifiContinueTapped();
                    }
                    // Reset before finishing so getStatus reports no alert once this one is
                    // closed.
                    BillingAlertActivity.resetStatus();
                    finish();
                    if (appDeleted) {
                        RateDialogPopupController rateDialogPopupController = new RateDialogPopupController (BillingAlertActivity.this);
                        rateDialogPopupController.tryShowRateDialog(BillingAlertActivity.this,
                            RateDialogPopupController.From.BILLING_SECURITY);
                    }
                }

            }
        });
        secondaryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UiUtils.updateLastDataTime();
                // In the fake alert this button uninstalls; in the network alert it opens wifi
                // settings when isWifi is set, otherwise wireless settings.
                if (BillingAlertActivity.Status.AlertFake == currentStatus) {
                    // If the app is already gone, it moves straight to the uninstalled state
                    // without opening the system dialog.
                    if (isAppUninstalled()) {
                        Toast.makeText(BillingAlertActivity.this, ResourceIds.app_already_uninstalled, Toast.LENGTH_SHORT).show();
                        setUninstalledStatus();

                    } else {
                        launchUninstallIntent();
                    }
                } else {
                    FireBaseTracker.getInstance(BillingAlertActivity.this.getApplicationContext()).logUnsafeWifiSwitchNetworkTapped();
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setAction(isWifi ? Settings.ACTION_WIFI_SETTINGS : Settings.ACTION_WIRELESS_SETTINGS);
                    BillingAlertActivity.this.startActivity(intent);
                    finish();
                }

            }
        });

        // Parsed only after the views and listeners exist, because every status change calls
        // updateView on them.
        parseIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.debug("onDestroy");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed so the alert can be left only through its buttons or by leaving the
        // screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.debug("onNewIntent");
        // A new scan result reaches the running alert here and may switch its status.
        parseIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onStop() {
        Log.debug("onStop");
        UiUtils.setCurrentActivity(null);
        // Leaving the screen clears the shared status and closes the alert, except while the
        // uninstall screen is open.
        if (!waitingForUninstall) {
            Log.debug("Clear status and finish");
            currentStatus = Status.EMPTY;
            finish();
        }
        super.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch that reaches the activity itself.
        return true;
    }

    /**
     * Redraws the shared views for the current status; EMPTY matches no branch and leaves the
     * screen unchanged.
     */
    public void updateView() {

        if (BillingAlertActivity.Status.AlertFake == currentStatus) {
            titleText.setText(ResourceIds.fake_app_title);
            String text = (String) BillingAlertActivity.this.getText(ResourceIds.fake_app_message);
            messageText.setText(String.format(text,this.appLabel));
            actionText.setText(ResourceIds.fake_app_action);

            secondaryButton.setText(ResourceIds.fake_app_uninstall);
            primaryButton.setText(ResourceIds.fake_app_dismiss);

            hintText.setVisibility(View.GONE);
            messageText.setVisibility(View.VISIBLE);
            detailText.setVisibility(View.GONE);
            actionText.setVisibility(View.VISIBLE);
            primaryButton.setVisibility(View.VISIBLE);
            secondaryButton.setVisibility(View.VISIBLE);

            // Record the detected package
            PackageRecord pkgRecord = new PackageRecord(this.getOneBinaryPackage(), this.appLabel, this.appLabel);
            // Each fake-alert redraw adds a record for the package from getOneBinaryPackage with
            // the app label, then logs the detection with the detected package name.
            EvriVoDataLayer.getInstance().addRecord(pkgRecord);

            // Report the fake app detection
            FireBaseTracker.getInstance(this).logEvriVoDetect("fake", this.appLabel, packageName);

        } else if (BillingAlertActivity.Status.AlertNet == currentStatus) {
            String link;
            titleText.setText(ResourceIds.unsafe_network_title);
            String securityCapabilities = NetworkUtils.getWifiSecurityCapabilities(this);
            if(isWifi) {
                actionText.setText(ResourceIds.unsafe_wifi_action);
                detailLayout.setVisibility(View.VISIBLE);
                // The status text and link are both chosen from wifiResult, and the link view is
                // turned into clickable links.
                sizeText.setText(Utility.getWifiStatusText(getApplicationContext(), wifiResult));
                link = Utility.getWifiStatusLink(getApplicationContext(), wifiResult);
                linkText.setText(link);
                LinkifyUtil.addLinks(linkText);

                // Report the unsafe wifi status
                FireBaseTracker.getInstance(getApplicationContext()).logUnsafeWifiDetect(connectionName, securityCapabilities, wifiResult, "BillingScan");
            } else {
                actionText.setText(ResourceIds.unsafe_network_action);
            }
            String text = (String) BillingAlertActivity.this.getText(ResourceIds.unsafe_network_message);
            messageText.setText(String.format(text,connectionName));

            hintText.setVisibility(View.GONE);
            messageText.setVisibility(View.VISIBLE);
            detailText.setVisibility(View.GONE);
            actionText.setVisibility(View.VISIBLE);
            primaryButton.setText(ResourceIds.unsafe_network_continue);
            primaryButton.setVisibility(View.VISIBLE);
            secondaryButton.setText(ResourceIds.unsafe_network_switch);
            secondaryButton.setVisibility(View.VISIBLE);

        } else if (BillingAlertActivity.Status.FakeUninstalled == currentStatus) {
            titleText.setText(ResourceIds.fake_app_uninstalled_title);

            // The link to the original app appears only when the intent carried a URL; otherwise
            // the action text from the fake alert stays.
            if (!TextUtils.isEmpty(originalUrl)) {
                actionText.setText(Html.fromHtml(String.format(getString(ResourceIds.original_app_link), originalUrl)));
                actionText.setMovementMethod(LinkTouchMethod.getInstance());
            }
            hintText.setVisibility(View.GONE);
            messageText.setVisibility(View.GONE);
            // The primary button keeps its dismiss label and closes the alert, because its handler
            // skips the network check in this state.
            secondaryButton.setVisibility(View.GONE);

            actionText.setVisibility(View.VISIBLE);
        }

    }
}
