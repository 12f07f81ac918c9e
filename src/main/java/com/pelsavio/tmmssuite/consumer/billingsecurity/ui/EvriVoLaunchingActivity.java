/*
 * Runs a pre-launch check for the app named by the static target fields, then either opens that
 * app or shows a Wi-Fi warning. onCreate sets up the views, registers with EventBus and starts the
 * Wi-Fi check. The scan timer and the EventBus events share scanState: events mark a check as
 * finished, and the timer's onFinish reads the state to decide whether to show the Wi-Fi row,
 * start the app check or show the risk row. After the risk row comes a 600 ms result timer and
 * then displayResult. A safe status launches the target and finishes; an unsafe one shows the
 * result card and its buttons.
 */
package com.pelsavio.tmmssuite.consumer.billingsecurity.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.pelsavio.billingsecurity.common.AppCheckNotifier;
import com.pelsavio.billingsecurity.common.NetworkUtils;
import com.pelsavio.billingsecurity.common.EvriVoDataLayer;
import app.prilavan.PackageRecord;
import com.pelsavio.billingsecurity.common.Utility;
import com.pelsavio.tmmssuite.consumer.TmmsSuiteConsumerApplication;
import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.service.AppPreferences;
import com.pelsavio.tmmssuite.tracker.FireBaseTracker;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;

import app.billing.BillingSecurityManager;
import app.click.ClickWrapper;
import linkify.LinkifyUtil;
import app.util2.LinkTouchMethod;
import app.util2.LogTag;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EvriVoLaunchingActivity extends TrackedActivity {


    private static final String logTag = LogTag.buildTag(EvriVoLaunchingActivity.class);
    /**
     * The target is passed in static fields set by start, not in intent extras. Whichever start
     * call ran last is what this activity shows and launches.
     */
    private static String targetPackage;
    private static String targetAppName;
    private static Drawable targetIcon;
    /**
     * Holds the code from NetworkUtils.getWifiState, written only by showWifiResult. It stays 0
     * until that runs, and both displayResult and switchNetwork read it.
     */
    private int wifiStatus = 0;
    /**
     * The scan moves through WAIT_FOR_WIFI, WIFI_DONE, WAIT_FOR_APP and APP_DONE. The start
     * methods and onMessageEvent write it; the scan timer's onFinish reads it.
     */
    private int scanState = SCAN_STATE.NONE;
    /**
     * Replaced each time the scan is rearmed; onDestroy cancels whichever instance is current.
     */
    private CountDownTimer scanTimer = null;
    private CountDownTimer resultTimer = null;

    private Button switchNetButton = null;
    private Button openDespiteButton = null;

    private LottieAnimationView scanAnimation = null;
    private LottieAnimationView resultAnimation = null;
    private ProgressBar wifiScanProgress = null;
    private ImageView appIconView = null;
    private ImageView wifiIconView = null;
    private ImageView appIconYellowView = null;
    private ImageView resultIconView = null;
    private ImageView riskIconView = null;
    private ImageView scanIconView = null;

    private TextView wifiScanText = null;
    private TextView closeText = null;
    private TextView wifiIssuesText = null;
    private TextView statusFixText = null;
    private TextView resultTitleText = null;
    private TextView resultDescText = null;
    private TextView riskScanText = null;
    private TextView riskIssuesText = null;
    private LinearLayout checkingCard = null;
    private LinearLayout wifiStatusLayout = null;
    private LinearLayout riskStatusLayout = null;
    private FrameLayout scanStatusFrame = null;
    private FrameLayout resultStatusFrame = null;
    private RelativeLayout resultCard = null;
    private ProgressBar riskScanProgress = null;
    private LinearLayout wifiLinkLayout = null;
    private TextView wifiReasonText = null;
    private TextView wifiLinkText = null;


    /**
     * Final step of the scan: it relabels the status line and leaves the decision to
     * displayResult, which runs after the 600 ms result timer.
     */
    private void showScanComplete(){
        statusFixText.setText(R.string.evrivo_scan_complete);
        startResultTimer();
    }

    /**
     * Builds a one-shot timer, because the interval is both the total length and the tick period.
     * onTick has nothing to do, and all work happens in onFinish, which rearms itself by creating
     * a new timer rather than restarting this one.
     */
    private CountDownTimer createScanTimer() {

        long interval = Utility.getScanIntervalMillis();

        return new CountDownTimer(interval, interval) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                Log.d(logTag, "scan timer finish");
                // Stays true for every state except WIFI_DONE, including WAIT_FOR_WIFI and
                // WAIT_FOR_APP; APP_DONE returns before it is read.
                boolean check_fail = true;

                switch(getScanState()) {
                    // The app check has reported, so scanning ends and the risk row leads on to
                    // the result timer.
                    case SCAN_STATE.APP_DONE:
                        showRiskResult();
                        return;
                    // The Wi-Fi check has reported, so the code skips the connectivity test and
                    // goes straight to showing the Wi-Fi row and starting the app check.
                    case SCAN_STATE.WIFI_DONE:
                        check_fail = false;
                        break;
                }
                if (check_fail) {
                    // When both connectivity and Wi-Fi are still up, the check gets another full
                    // interval through a fresh timer. When Wi-Fi is down, there is nothing to wait
                    // for and the code falls through.
                    if (NetworkUtils.isNetworkConnected(getApplicationContext())
                            && NetworkUtils.isWifiConnected(getApplicationContext())) {
                        Log.d(logTag, "checkStatus:" + getScanState() + ", continue to wait");
                        scanTimer = createScanTimer();
                        scanTimer.start();
                        return;
                    }
                    Log.d(logTag, "wifi not connected, continue to check app");
                }
                // Example: in WAIT_FOR_WIFI with Wi-Fi off, the first onFinish reaches here. It
                // shows the Wi-Fi row, and startAppCheck sets WAIT_FOR_APP and arms the next
                // timer.
                showWifiResult();
                startAppCheck();
            }
        };
    }

    private void displayResult() {
        Log.d(logTag, "real display result for "+targetPackage);
        String wifiSsid = "";

        // The record is added to EvriVoDataLayer on both paths, safe or not.
        PackageRecord record = new PackageRecord(targetPackage, targetAppName, "");
        boolean statusSafe = NetworkUtils.isStatusSafe(wifiStatus);
        if (!statusSafe) {
            // Only an unsafe Wi-Fi status code is recorded, in the record's status, before the
            // record is queued.
            record.setStatus(wifiStatus);
        }
        EvriVoDataLayer.getInstance().addRecord(record);
        // Safe path: the target app opens, the user is notified through BillingSecurityManager and
        // this activity closes without showing the result card.
        if (statusSafe) {
            launchApp(targetPackage);

            BillingSecurityManager.getInstance(getApplicationContext()).
                    notifyUser(getApplicationContext(), targetAppName, targetPackage);
            finish();
        } else {
            //show wifi checking result
            resultTitleText.setText(R.string.evrivo_wifi_issue_title);
            wifiSsid = NetworkUtils.getWifiSsid(EvriVoLaunchingActivity.this);
            // With no SSID, the simulator's Wi-Fi name is used when the beta simulator toggle is
            // on; otherwise an empty name goes into the description format.
            if (wifiSsid == null){
                if (AppPreferences.getInstance(this).isBetaWifiSimulatorToggle()){
                    wifiSsid = getString(R.string.wifi_simulator_wifi_name);
                } else {
                    wifiSsid = "";
                }
            }
            String issueDesc =
                    String.format(getResources().getString(R.string.evrivo_wifi_issue_desc), wifiSsid);

            resultDescText.setText(issueDesc);
            resultIconView.setImageResource(R.drawable.icon_pgmscan_wifi_yellow);
            String encType = NetworkUtils.getWifiSecurityCapabilities(EvriVoLaunchingActivity.this);

            // The unsafe detection is logged with the same SSID shown to the user, the security
            // capabilities string and the raw status code.
            FireBaseTracker.getInstance(getApplicationContext()).
                logUnsafeWifiDetect(
                    wifiSsid,
                    encType,
                    wifiStatus,
                    "EvriVo");

            // Swaps the checking card for the result card and the scanning frame for the result
            // frame. The scan animation is cancelled first so it stops playing behind the result.
            scanAnimation.cancelAnimation();
            checkingCard.setVisibility(View.GONE);
            resultCard.setVisibility(View.VISIBLE);

            scanStatusFrame.setVisibility(View.GONE);
            resultStatusFrame.setVisibility(View.VISIBLE);
            appIconYellowView.setImageDrawable(targetIcon);

            showResultAnimation();
        }
    }

    /**
     * NEW_TASK and CLEAR_TOP are added before the settings screen starts, because switchNetwork
     * finishes this activity right after this call.
     */
    private void openWifiSettings() {
        Intent WifiSettingIntent = new Intent();
        WifiSettingIntent.setAction(Settings.ACTION_WIFI_SETTINGS);
        WifiSettingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        WifiSettingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(WifiSettingIntent);
    }

    private void onCloseButtonClicked(View v) {
        dismissFromLink();
    }

    private void onSwitchNetButtonClicked(View v) {
        switchNetwork();
    }

    private void onOpenDespiteButtonClicked(View v) {
        openDespite();
    }

    /**
     * A SecurityException from startActivity is caught and shown as a short toast. The toast uses
     * the application context so it stays valid while this activity finishes.
     */
    private void launchApp(String pkg) {

        Log.d(logTag, "launchApp: " + pkg);
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(pkg);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(launchIntent);
        } catch (SecurityException e) {
            e.printStackTrace();
            Toast.makeText(TmmsSuiteConsumerApplication.getInstance().getApplicationContext(),
                    R.string.connect_google_problem, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The target app opens in spite of the warning, and its package is flagged as having had its
     * Wi-Fi risk skipped in EvriVoDataLayer before this activity closes.
     */
    private void openDespite() {
        Log.d(logTag, "onBtnOpenDespiteClicked");
        FireBaseTracker.getInstance(getApplicationContext()).logUnsafeWifiContinueTapped();
        launchApp(targetPackage);
        EvriVoDataLayer.getInstance().setWifiRiskSkipped(targetPackage, true);
        finish();
    }

    /**
     * Does nothing while wifiStatus is still 0, i.e. before showWifiResult has stored a code;
     * otherwise it opens Wi-Fi settings and closes this activity.
     */
    private void switchNetwork() {
        if (wifiStatus != 0) {
            Log.d(logTag, "onBtnSwitchNetClicked");
            FireBaseTracker.getInstance(getApplicationContext()).logUnsafeWifiSwitchNetworkTapped();
            openWifiSettings();
            finish();
        }
    }

    private void dismissFromLink() {
        Log.d(logTag, "onLinkCloseClicked");
        FireBaseTracker.getInstance(this.getApplicationContext()).logUnsafeWifiCloseLinkTapped();
        finish();
    }

    /**
     * Plays the result animation once, from the evrivo_result asset folder.
     */
    private void showResultAnimation() {
        resultAnimation.setImageAssetsFolder("anim/evrivo_result/");
        resultAnimation.setAnimation("evrivo_result.json");
        resultAnimation.loop(false);
        resultAnimation.playAnimation();
    }

    private void showCheckingAnimation() {
        scanAnimation.setImageAssetsFolder("anim/evrivo/");
        scanAnimation.setAnimation("evrivo_checking.json");
        scanAnimation.loop(false);
        scanAnimation.playAnimation();
    }

    /**
     * Tells AppCheckNotifier to go on and sets WAIT_FOR_APP before arming the timer, so the
     * timer's onFinish reads the new state.
     */
    private void startAppCheck() {
        AppCheckNotifier.getInstance().notifyAppCheckFinished();
        scanState = SCAN_STATE.WAIT_FOR_APP;
        startScanTimer();
        scanIconView.setImageResource(R.drawable.icon_pgmscan_apps);
    }

    /**
     * Asks AppCheckNotifier to send the network event and enters WAIT_FOR_WIFI. The finish of that
     * check arrives as an EventBus event or is decided by the timer.
     */
    private void startWifiCheck() {
        AppCheckNotifier.getInstance().sendNetEvent(this);
        scanState = SCAN_STATE.WAIT_FOR_WIFI;
        startScanTimer();
    }

    /**
     * Stores the target in the static fields before starting the activity, so onCreate and the
     * later steps can read them.
     */
    public static void start(Context context, Drawable icon, String packageName, String appName) {
        targetPackage = packageName;
        targetAppName = appName;
        targetIcon = icon;
        Log.d(logTag, "startLauch for " + packageName);
        Intent intent = new Intent(context, EvriVoLaunchingActivity.class);
        context.startActivity(intent);
    }

    /**
     * Replaces the risk progress bar with the status row. The row always reads as OK here, and
     * showing it starts the result countdown.
     */
    private void showRiskResult() {
        //show risk scanning result
        riskScanProgress.setVisibility(View.GONE);
        riskStatusLayout.setVisibility(View.VISIBLE);
        riskScanText.setText(R.string.evrivo_risk);

        riskIconView.setImageResource(R.drawable.ico_item_check);
        riskIssuesText.setText(R.string.evrivo_result_ok);

        showScanComplete();
    }

    /**
     * Reads a fresh Wi-Fi code on each call and stores it in wifiStatus, the value that
     * displayResult later tests with isStatusSafe.
     */
    private void showWifiResult() {

        //show wifi checking result
        wifiScanProgress.setVisibility(View.GONE);
        wifiStatusLayout.setVisibility(View.VISIBLE);
        wifiScanText.setText(R.string.evrivo_wifi);

        wifiStatus = NetworkUtils.getWifiState(EvriVoLaunchingActivity.this);
        Log.d(logTag, "wifiStatus:" + wifiStatus);
        switch (wifiStatus) {
            // Code 8 gets a check mark with the not-available text.
            case 8:
                wifiIconView.setImageResource(R.drawable.ico_item_check);
                wifiIssuesText.setText(R.string.evrivo_wifi_not_available);
                break;
            // Codes 1, 2 and 22 get the exclamation icon and reveal the reason and link row; the
            // link text is made clickable through LinkifyUtil.
            case 1:
            case 2:
            case 22:
                wifiIconView.setImageResource(R.drawable.ico_item_exclamation);
                wifiIssuesText.setText(R.string.evrivo_result_issue);
                wifiLinkLayout.setVisibility(View.VISIBLE);
                wifiReasonText.setText(Utility.getWifiStatusText(getApplicationContext(), wifiStatus));
                wifiLinkText.setText(Utility.getWifiStatusLink(getApplicationContext(), wifiStatus));
                LinkifyUtil.linkify(wifiLinkText);
                break;
            // Code 4 gets a check mark with the done text; every other code gets the plain OK
            // text.
            case 4:
                wifiIconView.setImageResource(R.drawable.ico_item_check);
                wifiIssuesText.setText(R.string.evrivo_result_done);
                break;
            default:
                wifiIconView.setImageResource(R.drawable.ico_item_check);
                wifiIssuesText.setText(R.string.evrivo_result_ok);
                break;
        }
    }

    /**
     * Cancels any pending result timer so displayResult runs at most once per call chain, then
     * waits 600 ms before showing the outcome.
     */
    void startResultTimer() {
        if(resultTimer != null) {
            resultTimer.cancel();
            resultTimer = null;
        }

        resultTimer = new CountDownTimer(600, 600){
            @Override
            public void onTick(long l) { }

            @Override
            public void onFinish() {
                displayResult();
                resultTimer = null;
            }
        };

        resultTimer.start();
        Log.d(logTag , "result timer start");
    }

    /**
     * Always cancels the previous scan timer before arming a new one, so only one onFinish is
     * pending at a time.
     */
    void startScanTimer() {
        if(scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
        scanTimer = createScanTimer();
        scanTimer.start();
        Log.d(logTag, "scan timer start");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(logTag, "onCreate");
        // The no-title feature is requested before super.onCreate and setContentView, because
        // window features must be requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.evrivo_launching);
        if(getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        switchNetButton = (Button)findViewById(R.id.btn_switch_net);
        openDespiteButton = (Button)findViewById(R.id.btn_open_despite);

        scanAnimation = (LottieAnimationView)findViewById(R.id.animation_view_scan);
        resultAnimation = (LottieAnimationView ) findViewById(R.id.animation_view_result);

        wifiScanProgress = (ProgressBar) findViewById(R.id.progressbar_wifi_scan);
        appIconView = (ImageView) findViewById(R.id.app_icon);
        wifiIconView = (ImageView) findViewById(R.id.iv_wifi);
        appIconYellowView = (ImageView) findViewById(R.id.app_icon_yellow);
        resultIconView = (ImageView) findViewById(R.id.result_icon);

        wifiScanText = (TextView) findViewById(R.id.tv_wifi_scan);
        closeText = (TextView) findViewById(R.id.tv_close);
        wifiIssuesText = (TextView) findViewById(R.id.tv_wifi_issues);
        statusFixText = (TextView) findViewById(R.id.tv_status_fix);
        resultTitleText = (TextView) findViewById(R.id.tv_result_title);
        resultDescText = (TextView) findViewById(R.id.tv_result_desc);

        checkingCard = (LinearLayout) findViewById(R.id.ll_checking_card);
        resultCard = (RelativeLayout) findViewById(R.id.ll_result_card);
        wifiStatusLayout = (LinearLayout) findViewById(R.id.ll_wifi_status);

        scanStatusFrame = (FrameLayout) findViewById(R.id.fr_status_scan);
        resultStatusFrame = (FrameLayout) findViewById(R.id.fr_status_result);
        riskScanProgress = (ProgressBar) findViewById(R.id.progressbar_risk_scan);
        riskStatusLayout = (LinearLayout) findViewById(R.id.ll_risk_status);
        riskScanText = (TextView) findViewById(R.id.tv_risk_scan);
        riskIconView = (ImageView) findViewById(R.id.iv_risk);
        riskIssuesText = (TextView) findViewById(R.id.tv_risk_scan_issues);
        scanIconView = (ImageView) findViewById(R.id.scan_icon);
        wifiLinkLayout = (LinearLayout) findViewById(R.id.ll_wifi_status_link);
        wifiReasonText = (TextView) findViewById(R.id.tv_wifi_status_reason);
        wifiLinkText = (TextView) findViewById(R.id.tv_wifi_status_link);

        // The icon comes from the static field set by start; it is null if the activity is created
        // without start having run.
        appIconView.setImageDrawable(targetIcon);

        closeText.setOnClickListener(new ClickWrapper(v->onCloseButtonClicked(v)));
        switchNetButton.setOnClickListener(new ClickWrapper(v->onSwitchNetButtonClicked(v)));
        openDespiteButton.setOnClickListener(new ClickWrapper(v->onOpenDespiteButtonClicked(v)));
        // LinkTouchMethod lets the links that LinkifyUtil adds to wifiLinkText respond to touches.
        wifiLinkText.setMovementMethod(LinkTouchMethod.getInstance());
        // Registration comes before startWifiCheck so a finish event sent during the check is not
        // missed.
        EventBus.getDefault().register(this);

        //start check
        startWifiCheck();
    }

    @Override
    protected void onDestroy() {
        Log.d(logTag, "onDestroy");
        super.onDestroy();
        // Unregistering and cancelling both timers stop events and onFinish callbacks from
        // touching this activity's views after it is destroyed.
        EventBus.getDefault().unregister(this);

        if(scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
        if(resultTimer != null) {
            resultTimer.cancel();
            resultTimer = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PackageRecord packageRecord) {
        String eventType = packageRecord.getPackageName();
        Log.i(logTag, "onMessageEvent: " + eventType);

        switch (eventType) {
            case "action_appcheck_finish":
                scanState = SCAN_STATE.APP_DONE;
                // The state is updated in any case. The row is shown directly only when no scan
                // timer exists; otherwise the running timer's onFinish acts on the new state.
                if (scanTimer == null) {
                    showRiskResult();
                }
                break;
            case "action_evrivo_wifi_check_finish":
                scanState = SCAN_STATE.WIFI_DONE;
                if (scanTimer == null) {
                    showWifiResult();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        Log.d(logTag, "onResume");
        super.onResume();

        // Runs on every resume, so the checking animation replays from the start after the user
        // returns.
        showCheckingAnimation();
    }

    private int getScanState() {
        return scanState;
    }

    /**
     * Plain int constants for scanState; NONE is the value before startWifiCheck runs.
     */
    static class SCAN_STATE {
        static final int NONE = 0;
        static final int WAIT_FOR_WIFI = 1;
        static final int WIFI_DONE = 2;
        static final int WAIT_FOR_APP = 3;
        static final int APP_DONE = 4;
    }
}
