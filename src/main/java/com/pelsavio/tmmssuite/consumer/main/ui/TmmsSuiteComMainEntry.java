/*
 * Runs the app's main screen: a report page of per-feature summary cards and a list of feature
 * buttons. The two appear as swipeable pages when the portrait pager exists and side by side
 * otherwise. onCreate builds the views once through initServices and initViews, while onStart and
 * refreshMainUi rebuild cards, feature statuses, buttons and the action drop-down each time;
 * setReportView must run before updateFeatureStatuses. License and registration results arrive as
 * EventBus events in onLicenseChanged, which maps them to numbered dialogs built by
 * onCreateDialog. The stopped and resumed flags gate the posted card rotation, the first-use
 * tutorial chain, deferred dialogs and the log-collection callback.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.SingleLineTransformationMethod;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.OptIn;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.badge.BadgeUtils;
import com.google.android.material.badge.ExperimentalBadgeUtils;
import com.pelsavio.billingsecurity.common.BillingAppHelper;
import com.pelsavio.billingsecurity.common.EvriVoDataLayer;
import com.pelsavio.fcm.PushIntents;
import com.pelsavio.fcm.TmmsPushMsgActivity;
import com.pelsavio.tmmssuite.antimalware.scan.NetworkAlert4Cloud;
import com.pelsavio.tmmssuite.background.work.SendAppUsagesWork;
import com.pelsavio.tmmssuite.consumer.appreport.activity.ReportMainActivity;
import com.pelsavio.tmmssuite.consumer.appreport.activity.TrackedMenuActivity;
import com.pelsavio.tmmssuite.consumer.billingsecurity.ui.EvrivoMainActivity;
import com.pelsavio.tmmssuite.consumer.login.ui.Login;
import com.pelsavio.tmmssuite.consumer.login.ui.LolaLoginActivity;
import com.pelsavio.tmmssuite.consumer.login.ui.SettingMigrationActivity;
import com.pelsavio.tmmssuite.consumer.main.ui.tutorial.FirstTipActivity;
import com.pelsavio.tmmssuite.consumer.scanner.ScanResultActivity;
import com.pelsavio.tmmssuite.consumer.scanner.ScanSummaryHistoryActivity;
import com.pelsavio.tmmssuite.consumer.scanner.ScanningActivity;
import com.pelsavio.tmmssuite.consumer.scanner.privacy.PrivacyScannerMainActivity;
import com.pelsavio.tmmssuite.consumer.scanner.threat.FirstScanAlert;
import com.pelsavio.tmmssuite.consumer.scanner.threat.ThreatScannerMain;
import com.pelsavio.tmmssuite.consumer.service.TmmsBootReceiver;
import com.pelsavio.tmmssuite.consumer.wtp.WtpMainActivity;
import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.featurecontrol.FeatureController;
import com.pelsavio.tmmssuite.license.LicenseAdapter4KDDI;
import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.license.LicenseUtil;
import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.service.ECScheduler;
import com.pelsavio.tmmssuite.service.IntentComponentResolver;
import com.pelsavio.tmmssuite.service.IntentHolder;
import com.pelsavio.tmmssuite.service.JobResult;
import com.pelsavio.tmmssuite.service.LicensePreferences;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.ServiceConfig;
import com.pelsavio.tmmssuite.setting.migration.SettingMigrationManager;
import com.pelsavio.tmmssuite.supporttool.receiver.LogCollectionCallbackReceiver;
import com.pelsavio.tmmssuite.tracker.FireBaseTracker;
import com.pelsavio.tmmssuite.tracker.TrackedLauncher;
import com.pelsavio.tmmssuite.util.DisabledFeaturesNotificationVisibility;
import com.pelsavio.tmmssuite.util.ServiceNotification4Accessibility;
import com.pelsavio.tmmssuite.wtp.browseroper.WTPService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import app.analytics.UserPropertyBuilder;
import constraints.DateFormatUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.kddi.RetryPolicy;
import linkify.LinkifyUtil;
import market.MarketChannel;
import app.util2.ActivityHelper;
import modules.ModuleKeys;
import network.DataSaverChecker;
import app.parentalcontrol.ParentalControlPrefs;
import app.prefs2.AppPrefs;
import app.prefs2.ScanPrefs;
import app.realtime.ScanThread;
import app.scanhistory.ScanHistoryStore;
import app.scanhistory.ScanLogDatabase;
import app.scan.ScanResultDb;
import app.shortcut.ShortcutHelper;
import app.util.NetworkStatus;
import supportlog.IntentExtras;
import update.UpdateManager;
import utils.AuthTokenHelper;
import app.util2.LinkTouchMethod;
import app.util2.LogTag;
import app.util2.PermissionHelper;
import app.util2.UiUtils;
import app.util2.VbMigrationHelper;
import app.whatsnew.WhatsNewManager;
import app.wtp.store.HistoryRecords;

import org.greenrobot.eventbus.ThreadMode;

public class TmmsSuiteComMainEntry extends TrackedMenuActivity implements FreeTrialReportDialogFragment.ButtonClickListener {
    private static final String TAG = LogTag.buildTag(TmmsSuiteComMainEntry.class);
    /**
     * Last error code from a free-trial registration failure, set by handleOmegaError. Dialogs
     * 1102 and 1022 print it, and it survives recreation through onSaveInstanceState.
     */
    protected int freeTrialErrorCode = 0;

    /**
     * Result code read from the "robin_result_code" extra by handleRegistrationRobinError2. It is
     * saved and restored with the other error fields.
     */
    protected int smartPassAuthCode = 0;

    /**
     * Error code and subcode strings from the error intent extra. onCreateDialog joins them as
     * "code/subcode" into the message of several dialogs.
     */
    protected String robinErrorCode;

    protected String robinErrorSubcode;

    /**
     * Dialog id waiting for the screen to resume; 0 means none. Only one id is kept, so a second
     * deferral before resume replaces the first.
     */
    volatile int pendingDialogId = 0;

    /**
     * Whether the action drop-down opens by itself on rebuild. A tap on the action-required header
     * toggles it, and it is kept across recreation.
     */
    protected boolean showAction = true;

    /**
     * Holds the dialog created for id 1114, so logCollectorHandler can dismiss it before it shows
     * the outcome.
     */
    private Dialog activeDialog = null;

    /**
     * Set in onStop and cleared in onStart. The posted runnables and the log callback read it, so
     * nothing animates or opens a dialog on a stopped screen.
     */
    private boolean stopped = false;

    private View reportView = null;

    private View featureListView = null;

    private BadgeDrawable infoBadge = null;

    private Button showReportButton;

    private Button scanDeviceButton = null;

    /**
     * At most one instance exists. Null means none is shown, and showProgressDialog relies on that
     * to avoid stacking spinners.
     */
    ProgressDialog progressDialog = null;

    /**
     * Posted by scheduleShowWaitDialog 10 s after the spinner appears. Unless
     * unregisterReceiverAndCancelRetry cancels it first, it swaps the spinner for dialog 1026.
     */
    private final Runnable showWaitDialogRunnable = new Runnable() {
        @Override
        public void run() {
            dismissProgressDialog();
            showDialog(1026);
        }
    };

    /**
     * When this is false on a model that isMultiWindowModel accepts, onCreate relaunches into
     * MultiWindowSupportMainEntry and finishes.
     */
    protected boolean inMultiWindowMode = false;

    /**
     * Receives the result of the collection started in startLogCollection on the main looper,
     * because it touches dialogs. On a stopped screen it finishes instead of showing anything.
     * Otherwise it dismisses the collecting dialog. It then shows 1115 with the token from the
     * bundle when msg.what is 36865, and 1116 for any other message.
     */
    private final Handler logCollectorHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "handle auth log collector callback message: " + msg.toString());
            if (stopped) {
                Log.d(TAG, "Main UI already stopped, not show dialog");
                TmmsSuiteComMainEntry.this.finish();
                return;
            }

            // Clearing activeDialog after dismissing means a later callback cannot dismiss the
            // same dialog twice.
            if (activeDialog != null && activeDialog.isShowing() && !isFinishing()) {
                activeDialog.dismiss();
                activeDialog = null;
            }

            int dialogId;
            if (msg.what == 36865) {
                Bundle b = msg.getData();
                authLogToken = b.getString("CALLBACK_BUNDLE_TOKEN_KEY");
                dialogId = 1115;
            } else {
                dialogId = 1116;
            }

            showDialog(dialogId);
        }
    };

    /**
     * Token from the last successful collection, read by onCreateDialog when it builds dialog
     * 1115.
     */
    private String authLogToken;

    /**
     * Runs the tutorial chain and the delayed accessibility prompt. onPause and tryShowTip remove
     * the tutorial runnables from it.
     */
    private final Handler uiHandler = new Handler();

    /**
     * First tutorial step, 0.5 s after tryShowTip. With the pager it shows the feature page, then
     * scrollRunnable returns to the report page after 2 s and showTipRunnable follows 1 s later.
     * Without the pager the tip is posted at once.
     */
    private final Runnable firstTipRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "FirstRunnable started");
            if (stopped) {
                return;
            }

            if (mainUiView != null) {
                mainUiView.snapToScreen(1);
                Log.d(TAG, "snapped to left, snap back later");
                uiHandler.postDelayed(scrollRunnable, TUTORIAL_UIRUNNABLE_DELAY);
            } else {
                Log.d(TAG, "Post tutorial runnable now");
                uiHandler.post(showTipRunnable);
            }
        }
    };

    /**
     * Second tutorial step: it returns the pager to the report page and schedules the tip 1 s
     * later. firstTipRunnable posts it only when mainUiView exists, so it dereferences the pager
     * directly.
     */
    private final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "Enter ScrollRunnable");
            if (stopped) {
                return;
            }

            mainUiView.snapToScreen(0);
            Log.d(TAG, "Snapped to left, post show tip runnable 1 sec later");
            uiHandler.postDelayed(showTipRunnable, 1000);
        }
    };

    /**
     * Last tutorial step. It returns on a stopped screen, because launchFirstTipIfNecessary would
     * open another activity.
     */
    private final Runnable showTipRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "Enter Show Tip Runnable");
            if (stopped) {
                return;
            }
            launchFirstTipIfNecessary();
        }
    };

    /**
     * Two-page pager found only in the portrait layout. When both this and mainUiViewLand are
     * null, isLandscape treats the screen as landscape.
     */
    private MainUiView mainUiView = null;

    private MainUiViewLand mainUiViewLand = null;

    private LinearLayout featuresLayout = null;

    /**
     * Holds the feature items in insertion order. featureCount is the index where the next child
     * goes; it counts the filler item but not the trailing shadow.
     */
    private LinearLayout featureContainer = null;

    private int featureCount = 0;

    /**
     * Maps each feature to its list item. addFeatureButton fills it and initButtons reads it; only
     * features FeatureController reports visible get an entry.
     */
    private final Map<FeatureController.Feature, View> featureViews = new HashMap<>();

    /**
     * Assigned in setupDropDownActions, not in onCreate. tryShowTip and launchFirstTipIfNecessary
     * therefore need onStart to have run first.
     */
    private DropDownView dropDownView = null;

    /**
     * Number of report slots filled so far, from 0 to 4. addReportCard uses it to pick the next
     * slot.
     */
    private int reportPosition = 0;

    /**
     * Card views per feature. When a feature has more than one card, refreshRunnable cycles them
     * in place within the same slot.
     */
    private final Map<FeatureController.Feature, ArrayList<View>> reportViews = new HashMap<>();

    /**
     * Index of the card currently shown for each feature. addReportCard sets it to 0, so a feature
     * whose card was never placed has no entry and the rotation skips it.
     */
    private final Map<FeatureController.Feature, Integer> reportIndexes = new HashMap<>();

    /**
     * Slot number from 1 to 4 that each feature's card went into. updateFeatureStatuses uses it to
     * grey out the matching slot.
     */
    private final Map<FeatureController.Feature, Integer> reportPositions = new HashMap<>();

    private AppPrefs scanInfo = null;

    /**
     * Runs registration and license jobs. initServices finishes the activity when no instance is
     * available.
     */
    private NetworkJobManager jobManager = null;

    private final Handler refreshHandler = new Handler();

    /**
     * Rotates multi-card features every 10 s: the current card animates out, the next animates in,
     * and then the runnable reposts itself. On a stopped screen it hides and clears the cards
     * instead of reposting. It removes itself first, so at most one copy is pending even after
     * setReportView also posted it.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshHandler.removeCallbacks(refreshRunnable);
            if (stopped) {
                Log.d(TAG, "in mRefreshRunnable, stop");
                hideReportView();
                clearReportView();
                return;
            }

            if (reportIndexes != null && reportViews != null) {
                Set<FeatureController.Feature> keySet = reportViews.keySet();
                for (final FeatureController.Feature feature : keySet) {
                    if (!reportIndexes.containsKey(feature)) {
                        continue;
                    }

                    final ArrayList<View> views = reportViews.get(feature);
                    final int size = views.size();

                    // A single card has nothing to rotate to, so only lists of two or more are
                    // animated.
                    if (size > 1) {

                        Animation inAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.main_item_appear);
                        final Animation outAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.main_item_disappear);

                        // Guards against an index left over from a longer list. For example, index
                        // 2 with only 2 cards is reset to 0 before use.
                        if (reportIndexes.get(feature) > size - 1) {
                            reportIndexes.put(feature, 0);
                        }

                        final int curIndex = reportIndexes.get(feature);
                        // Wraps around: with 2 cards, 0 goes to 1 and 1 back to 0; with 3 the
                        // order is 0, 1, 2, 0.
                        final int nextIndex = (curIndex + 1) % size;
                        reportIndexes.put(feature, nextIndex);

                        // The outgoing card is hidden only once its animation ends. The listener
                        // uses curIndex captured in this pass, not the map value that was just
                        // advanced.
                        outAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                views.get(curIndex).setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationStart(Animation animation) {
                                if (stopped) {
                                    views.get(curIndex).setVisibility(View.INVISIBLE);
                                } else {
                                    views.get(curIndex).setVisibility(View.VISIBLE);
                                }
                            }
                        });

                        // The incoming card stays invisible if the screen stopped during the
                        // animation, so a stopped screen never shows a card.
                        inAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                if (stopped) {
                                    views.get(nextIndex).setVisibility(View.INVISIBLE);
                                } else {
                                    views.get(nextIndex).setVisibility(View.VISIBLE);
                                }

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationStart(Animation animation) {
                                if (stopped) {
                                    views.get(nextIndex).setVisibility(View.INVISIBLE);
                                } else {
                                    views.get(nextIndex).setVisibility(View.VISIBLE);
                                }
                            }
                        });

                        views.get(curIndex).startAnimation(outAnimation);
                        views.get(nextIndex).startAnimation(inAnimation);
                    }
                }

                // Reposting only while running ends the loop cleanly on stop. Otherwise the cards
                // are also hidden and the maps emptied.
                if (!stopped) {
                    refreshHandler.postDelayed(refreshRunnable, COME_FEATURE_REPORT_REFRESH_INTERVAL);
                } else {
                    Log.d(TAG, "in mRefreshRunnable, detect stop");
                    hideReportView();
                    clearReportView();
                }

            } else {
                Log.e(TAG, "report item map is null");
            }
        }
    };

    /**
     * Milliseconds between card rotations.
     */
    private static final int COME_FEATURE_REPORT_REFRESH_INTERVAL = 10000;

    /**
     * Milliseconds the tutorial leaves the feature page in view before scrolling back.
     */
    static final int TUTORIAL_UIRUNNABLE_DELAY = 2000;

    /**
     * Milliseconds from tryShowTip to the first tutorial step.
     */
    static final int TUTORIAL_BEGIN_DELAY = 500;

    /**
     * Static across instances. While true, title and text extras on the launch intent no longer
     * open a push dialog, and onResume takes the pending push intent instead.
     */
    public static boolean fcmDialogShown = false;

    /**
     * The report may close the screen, but tryShowTip is still called either way.
     */
    @Override
    public void onConfirmed(final boolean closeActivity) {
        String key = ECScheduler.formatTime(LicenseManager.getLicenseKey(this));
        FireBaseTracker.getInstance(this).logFreeTrialDialogOkTapped(this, key);
        if (closeActivity) {
            finish();
        }

        tryShowTip();
    }

    /**
     * Clears the field even when dismiss throws, for example once the window is gone, so
     * showProgressDialog can create a new dialog later.
     */
    private void dismissProgressDialog() {

        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception be) {
                progressDialog = null;
            }
        }
    }

    /**
     * Builds the report fragment from scan-history totals for types 1 and 2, history records of
     * types 0 and 1, and non-billing scan-log records. FreeTrialReportDialogFragment.shouldShow
     * first decides, for the current licensing timing, whether anything is shown. showDialogNow
     * calls this for id 1103.
     */
    private void showFreeTrialReport() {
        Log.d(TAG, "showFreeTrialReportDialog");

        LicenseUtil.Timing timing = LicenseManager.getTiming(this);
        if (!FreeTrialReportDialogFragment.shouldShow(this, timing)) {
            return;
        }
        int remainingDays = (int) LicenseManager.getTimeSinceLastCheck(this);

        ScanHistoryStore store = ScanHistoryStore.getInstance(getApplicationContext());
        int tScanned = store.sumScannedFiles(1, false);
        int tFound = store.sumRiskFiles(1, false);
        int pScanned = store.sumScannedFiles(2, false);
        int pFound = store.sumRiskFiles(2, false);
        int wtpKil = HistoryRecords.countByType(getApplicationContext(), 0) + HistoryRecords.countByType(getApplicationContext(), 1);
        ScanLogDatabase scanLogDatabase = new ScanLogDatabase(getApplicationContext());
        int bsKil = scanLogDatabase.getNonBillingRecords().size();

        final FragmentManager fm = getSupportFragmentManager();
        // Only one report fragment is kept under this tag. A showing fragment is replaced, unless
        // the license is expired and it already shows the marketing message; then it stays and no
        // new fragment is added.
        Fragment currentDialog = fm.findFragmentByTag("free.trial.report.dialog");
        if (currentDialog instanceof FreeTrialReportDialogFragment) {
            Log.d(TAG, "currentDialog:" + currentDialog);
            FreeTrialReportDialogFragment current = (FreeTrialReportDialogFragment) currentDialog;

            if (!LicenseManager.isLicenseExpired(this) || !current.isMarketingShown()) {
                current.dismissAllowingStateLoss();
            } else {
                Log.d(TAG, "Already showing expired marketing message, don't overwrite it by normal expired dialog");
                return;
            }
        }

        FreeTrialReportDialogFragment fragment = FreeTrialReportDialogFragment.newInstance(tScanned, tFound, pScanned, pFound, wtpKil, bsKil, timing, remainingDays);
        fragment.show(getSupportFragmentManager(), "free.trial.report.dialog");
    }

    /**
     * Starts the first-use tutorial once. The first-use flag is cleared before anything is posted,
     * so later calls, from onConfirmed or the license success event, do nothing. Pending steps are
     * removed first so two chains never overlap. Touches are blocked until
     * launchFirstTipIfNecessary or onPause restores them, and the drop-down opens because the tip
     * points at one of its entries.
     */
    private void tryShowTip() {
        Log.d(TAG, "tryShowTip(), firstUse=" + ScanPrefs.isFirstUse());

        if (ScanPrefs.isFirstUse()) {
            Log.d(TAG, "post first runnable");
            ScanPrefs.markFirstUseDone();
            setKeepScreenOn(false);
            uiHandler.removeCallbacks(firstTipRunnable);
            uiHandler.removeCallbacks(scrollRunnable);
            uiHandler.removeCallbacks(showTipRunnable);

            if (!dropDownView.isShowing()) {
                dropDownView.show();
            }

            uiHandler.postDelayed(firstTipRunnable, TUTORIAL_BEGIN_DELAY);
        }
    }

    /**
     * For one service type the license adapter is reset. Every other type starts a new
     * registration with a spinner.
     */
    private void checkLicenseOrRegister() {
        if (LicenseManager.getServices(this) == LicenseAdapter4KDDI.KDDIServices.SMART_PASS) {
            Log.d(TAG, "Perform get license");
            LicenseManager.resetAdapter(getApplicationContext());
        } else {
            Log.d(TAG, "Perform registration");
            startRegistration();
        }
    }

    /**
     * Used by the first check and by every retry button. The result comes back as an EventBus
     * event handled in onLicenseChanged.
     */
    private void startRegistration() {
        jobManager.register();
        showProgressDialog();
    }

    /**
     * Single-instance spinner. Cancelling it or pressing the search key finishes the whole screen
     * rather than leaving it waiting without a spinner.
     */
    private void showProgressDialog() {
        if (progressDialog != null) {
            return;
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                TmmsSuiteComMainEntry.this.finish();
            }
        });

        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    TmmsSuiteComMainEntry.this.finish();
                }
                return false;
            }
        });

        // show can throw when the activity window is no longer valid. The failure is ignored, and
        // the field keeps the unshown dialog until dismissProgressDialog clears it.
        try {
            progressDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * resumed turns false first, so showDialogOrDefer starts deferring. Touch input is restored in
     * case the tutorial blocked it, and the tutorial steps are dropped. Because tryShowTip already
     * cleared the first-use flag, an interrupted tutorial is not restarted.
     */
    @Override
    public void onPause() {
        super.onPause();
        resumed.set(false);
        setKeepScreenOn(true);

        uiHandler.removeCallbacks(firstTipRunnable);
        uiHandler.removeCallbacks(scrollRunnable);
        uiHandler.removeCallbacks(showTipRunnable);
    }

    /**
     * Background used for middle feature items. One specific Build.MODEL value gets its own
     * resource and all other models the default.
     */
    private int getFeatureLayoutId() {
        String model = Build.MODEL;
        int featureLayoutId;

        if (model.equals("KYT31")) {
            featureLayoutId = R.xml.feature_middle_qua;
        } else {
            featureLayoutId = R.xml.feature_middle;
        }

        return featureLayoutId;
    }

    /**
     * A manual launch while isScanNeeded returns false opens FirstScanAlert instead of the
     * scanner. The drop-down's real-time action passes false and always opens the scanner.
     */
    private void launchThreatScanner(boolean isManual) {
        Intent intent = new Intent();

        if (isManual && !isScanNeeded()) {
            intent.setClass(this, FirstScanAlert.class);
        } else {
            intent.setClass(this, ThreatScannerMain.class);
        }

        startActivity(intent);
    }

    /**
     * Compares calendar fields, not elapsed time. A future timestamp or the same day gives the
     * "today" text, and any later year gives 12 months. Otherwise the first larger field decides.
     * Examples: March 10 to May 2 of one year gives 2 months; May 2 to May 9 gives 7 days; January
     * 31 to February 1 gives 1 month, since days are not compared once the months differ.
     */
    private String getLastScanText(long lastupdateTime) {
        Date currentTime = new Date();
        String text = "";

        String startText = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(lastupdateTime);
        String nowText = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(currentTime);
        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(lastupdateTime);
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTime(currentTime);
        Log.d(TAG, "start Time: " + lastupdateTime + "(" + startText + "), current time" + currentTime.getTime() + "(" + nowText + "), dif; "
                + (currentTime.getTime() - lastupdateTime));

        // A timestamp ahead of the clock cannot give a negative age, so it is shown as today.
        if (currentTime.getTime() < lastupdateTime) {
            Log.e(TAG, "getLastScanText error, show it today");
            text = getResources().getString(R.string.today);

        } else if (nowCal.get(Calendar.YEAR) > startCal.get(Calendar.YEAR)) {
            text = String.format(getResources().getString(R.string.last_month), 12);

        } else if (nowCal.get(Calendar.MONTH) > startCal.get(Calendar.MONTH)) {
            int diffMonth = nowCal.get(Calendar.MONTH) - startCal.get(Calendar.MONTH);
            text = String.format(getResources().getString(R.string.last_month), diffMonth);

        } else if (nowCal.get(Calendar.DAY_OF_MONTH) > startCal.get(Calendar.DAY_OF_MONTH)) {
            int diffDay = nowCal.get(Calendar.DAY_OF_MONTH) - startCal.get(Calendar.DAY_OF_MONTH);
            text = String.format(getResources().getString(R.string.last_day), diffDay);
        } else {
            text = getResources().getString(R.string.today);
        }

        Log.d(TAG, "LastScanText:" + text);
        return text;
    }

    static final String FCM_EXTRA_KEY_TITLE = "DIALOG_TITLE";

    static final String FCM_EXTRA_KEY_TEXT = "DIALOG_TEXT";

    /**
     * Runs a registration or license check only when the last success is more than 168 hours (7
     * days) old and the last attempt is more than 10 s old. Example: a success 8 days ago with an
     * attempt 5 s ago runs nothing. When no check runs and isLicenseActive returns true, it shows
     * the spinner and arms the 10 s wait dialog.
     */
    private void checkLicenseRegistration() {
        LicensePreferences prefs = LicensePreferences.getInstance(getApplicationContext());
        long lastECTime = prefs.getLastEcTime();
        long lastCheckTime = prefs.getLastEcSuccessTime();
        long nowTime = System.currentTimeMillis();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Log.d(TAG, "lastECTime(non scheduled): " + formatter.format(new Date(lastECTime)));
        Log.d(TAG, "lastECSuccessTime(non scheduled): " + formatter.format(new Date(lastCheckTime)));
        Log.d(TAG, "now: " + formatter.format(new Date(nowTime)));
        if (nowTime - lastCheckTime > AlarmManager.INTERVAL_HOUR * 168 && nowTime - lastECTime > 10 * 1000) {
            // The attempt time is stored before the check starts, so an immediate relaunch within
            // 10 s does not start a second one.
            prefs.setLastEcTime(nowTime);
            Log.d(TAG, "Perform doRegistrationOrLicenseCheck()");
            checkLicenseOrRegister();
        } else if (LicenseManager.isLicenseActive(getApplicationContext())) {
            showProgressDialog();
            scheduleShowWaitDialog();
        }
    }

    /**
     * Formats the template with the count and gives the trailing digits a different size from the
     * text before them; this assumes the count ends the text. Example: "Remove %d" with 12 gives
     * "Remove 12", length 9 with 2 digits. Characters 0 to 7 get the 16 dp span and 7 to 9 the 20
     * dp span.
     */
    private SpannableString buildCountSpan(String template, int count) {
        String strCount = Integer.toString(count);
        int digit = strCount.length();
        String text = String.format(template, count);
        SpannableString countStr = new SpannableString(text);
        int len = countStr.length();
        AbsoluteSizeSpan largerCount = new AbsoluteSizeSpan(UiUtils.dpToPxRound(getApplicationContext(), 16));
        AbsoluteSizeSpan smallCount = new AbsoluteSizeSpan(UiUtils.dpToPxRound(getApplicationContext(), 20));
        countStr.setSpan(largerCount, 0, len - digit, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        countStr.setSpan(smallCount, len - digit, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return countStr;
    }

    /**
     * True between onResumeFragments and onPause. showDialogOrDefer and launchFirstTipIfNecessary
     * read it. AtomicBoolean makes each read see the latest write.
     */
    AtomicBoolean resumed = new AtomicBoolean();

    /**
     * Non-null while the wait-dialog timer is armed. scheduleShowWaitDialog relies on that to arm
     * it only once, and unregisterReceiverAndCancelRetry resets it.
     */
    private Handler tipHandler = null;

    /**
     * Pairs with registerEventBus in initServices and is called from onDestroy.
     */
    private void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Asks WhatsNewManager whether new information exists and updates the badge on the
     * extend-license button. Posting to the button delays the attach until after pending layout,
     * because the badge is placed from the button's bounds.
     */
    @OptIn(markerClass = ExperimentalBadgeUtils.class)
    private void refreshBadge() {
        Button btnExtend = reportView.findViewById(R.id.btn_extend_license);
        WhatsNewManager manager = new WhatsNewManager(this);
        boolean showBadge = manager.needsInformationUpdate();
        btnExtend.post(() -> updateInfoBadge(showBadge, btnExtend));
    }

    /**
     * The badge's own visible flag records whether it is attached, so repeated calls never attach
     * or detach it twice. initViews starts it hidden, so the first true call attaches it.
     */
    private void updateInfoBadge(boolean showBadge, Button button) {
        if (showBadge) {
            if (infoBadge.isVisible()) {
                return;
            }
            infoBadge.setVisible(true);
            BadgeUtils.attachBadgeDrawable(infoBadge, button);
            Log.d(TAG, "Show badge on info button");
        } else {
            if (!infoBadge.isVisible()) {
                return;
            }
            infoBadge.setVisible(false);
            BadgeUtils.detachBadgeDrawable(infoBadge, button);
            Log.d(TAG, "Dismiss badge on info button");
        }
    }

    /**
     * Reads the JobResult from the "job_result" extra and picks a dialog: 1001 gives 1021, codes
     * in RetryPolicy.retryStatusCodes give 1022, codes in RetryPolicy.errorCodes give 1008, and
     * anything else gives 1102. The code is stored because dialogs 1102 and 1022 print it.
     */
    private void handleOmegaError(Intent intent) {
        final Bundle data = intent.getExtras();
        final JobResult result = (JobResult) data.get("job_result");
        freeTrialErrorCode  = (Integer)result.result;
        Log.d(TAG, "handleRegistrationAuMarketError() - OmegaApi error code: " + freeTrialErrorCode);

        int dialog;
        if (freeTrialErrorCode == 1001) {
            dialog = 1021;
        } else if (RetryPolicy.retryStatusCodes.contains(freeTrialErrorCode)) {
            dialog = 1022;
        } else if (RetryPolicy.errorCodes.contains(freeTrialErrorCode)) {
            dialog = 1008;
        } else {
            dialog = 1102;
            // showDialog reuses the dialog built for an id. Removing 1102 first makes
            // onCreateDialog build it again with the new code in its message.
            removeDialog(1102);
        }
        showDialogOrDefer(dialog);
    }

    private void refreshNotifications() {
        DisabledFeaturesNotificationVisibility.getInstance(this).updateStatus();
        ServiceNotification4Accessibility.refreshNotification(this);
    }

    /**
     * Screen 0 is the report page; any other value selects the feature-page indicator.
     */
    private void updatePageIndicator(int currentScreen) {
        if (currentScreen == 0) {
            findViewById(R.id.page_indicator_left).setSelected(true);
            findViewById(R.id.page_indicator_right).setSelected(false);
        } else {
            findViewById(R.id.page_indicator_left).setSelected(false);
            findViewById(R.id.page_indicator_right).setSelected(true);
        }
    }

    /**
     * Hides every card and stops its animation but keeps the maps; clearReportView is the step
     * that empties them. Resetting reportPosition makes the next setReportView start from slot 1
     * again.
     */
    private void hideReportView() {

        Log.d(TAG, "hideReportView");

        if (reportView == null) {
            return;
        }

        reportPosition = 0;

        if (reportViews != null) {
            for (final FeatureController.Feature feature : reportViews.keySet()) {
                ArrayList<View> views = reportViews.get(feature);
                if (views != null) {
                    for (View view : views) {
                        view.setVisibility(View.INVISIBLE);
                        view.clearAnimation();
                    }
                }
            }
        }
    }

    /**
     * Same rebuild as onStart, except the drop-down comes last here. setReportView must precede
     * updateFeatureStatuses, which reads the slot numbers it records.
     */
    private void refreshMainUi() {
        setReportView();
        updateFeatureStatuses();
        initButtons();
        setupDropDownActions();
    }

    /**
     * Arms the timer only when none is armed. A second call within the 10 s does not push the
     * deadline back.
     */
    private void scheduleShowWaitDialog() {
        if (tipHandler == null) {
            tipHandler = new Handler();
            tipHandler.postDelayed(showWaitDialogRunnable, 10000L);
        }
    }

    /**
     * Refreshes each visible feature's list item: status icon, description and, when the feature
     * is enabled, the click listener and full opacity. A disabled feature is dimmed to alpha 90 of
     * 255, hides its status icon and shows the premium-expired text. The license text on the
     * report page is updated last.
     */
    private void initButtons() {
        Log.d(TAG, "initButtons");

        View v;
        TextView name;
        TextView description;
        ImageView icon;
        ImageView status;
        int textColor;

        if (featureViews.get(FeatureController.Feature.THREAT_SCAN) != null) {
            v = featureViews.get(FeatureController.Feature.THREAT_SCAN);
            name = v.findViewById(R.id.feature_name);
            description = v.findViewById(R.id.feature_des);
            icon = v.findViewById(R.id.feature_iv_status);
            // A stored value of "0" means no scan has run yet. Any other value is parsed as epoch
            // milliseconds and shown after the scan-time prefix.
            String lastScan = scanInfo.getLastScanTime();
            String date = !lastScan.equals(String.valueOf(0)) ? getString(R.string.scantime)
                    + DateFormatUtils.formatFullDateTime(getApplicationContext(), new Date(Long.parseLong(lastScan)))
                    : getString(R.string.last_scan_status);
            description.setText(date);

            // When isScanNeeded returns false, the item shows a caution icon and the last-scan
            // status text. Landscape keeps it to one line, while portrait allows several.
            if (!isScanNeeded()) {
                icon.setImageResource(R.drawable.ico_feature_status_caution);
                if (isLandscape()) {
                    description.setTransformationMethod(SingleLineTransformationMethod.getInstance());
                } else {
                    description.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                }
                description.setText(R.string.last_scan_status);
                textColor = getResources().getColor(R.color.report_action_required);

            } else {
                // Otherwise the icon shows whether real-time scanning is on.
                if (!scanInfo.isRtScan()) {
                    icon.setImageResource(R.drawable.ico_feature_status_caution);
                } else {
                    icon.setImageResource(R.drawable.ico_feature_status_ok);
                }
                textColor = getResources().getColor(R.color.feature_item_des);
            }
            description.setTextColor(textColor);

            // The enabled and disabled branches both set the description color again, so they
            // override the color chosen by the status check above.
            if (FeatureController.isFeatureEnabled(getApplicationContext(), FeatureController.Feature.THREAT_SCAN)) {
                v.findViewById(R.id.feature_button).setOnClickListener(new FeatureClickListener(1));
                name.setTextColor(getResources().getColor(R.color.greyscale));
                description.setTextColor(getResources().getColor(R.color.feature_item_des));
                icon = v.findViewById(R.id.feature_iv);
                icon.setAlpha(255);
                v.findViewById(R.id.feature_iv_status).setVisibility(View.VISIBLE);
            } else {
                name.setTextColor(getResources().getColor(R.color.feature_disable));
                description.setTextColor(getResources().getColor(R.color.report_action_required));
                description.setText(R.string.premium_expired);
                icon = v.findViewById(R.id.feature_iv);
                icon.setAlpha(90);
                v.findViewById(R.id.feature_iv_status).setVisibility(View.GONE);
            }
        }

        if (featureViews.get(FeatureController.Feature.PRIVACY_SCAN) != null) {
            v = featureViews.get(FeatureController.Feature.PRIVACY_SCAN);
            name = v.findViewById(R.id.feature_name);
            description = v.findViewById(R.id.feature_des);
            icon = v.findViewById(R.id.feature_iv_status);
            description.setText(getString(R.string.privacy_scanner_desc));
            description.setTextColor(getResources().getColor(R.color.feature_item_des));

            NetworkStatus ns = new NetworkStatus(getApplicationContext());
            // Privacy status is OK only with real-time privacy scanning on and a network
            // available.
            if (scanInfo.isPrivacyRtScan() && ns.isAvailable()) {
                icon.setImageResource(R.drawable.ico_feature_status_ok);
            } else {
                icon.setImageResource(R.drawable.ico_feature_status_caution);
            }

            if (FeatureController.isFeatureEnabled(getApplicationContext(), FeatureController.Feature.PRIVACY_SCAN)) {
                v.findViewById(R.id.feature_button).setOnClickListener(new FeatureClickListener(2));
                name.setTextColor(getResources().getColor(R.color.greyscale));
                description.setTextColor(getResources().getColor(R.color.feature_item_des));
                icon = v.findViewById(R.id.feature_iv);
                icon.setAlpha(255);
                v.findViewById(R.id.feature_iv_status).setVisibility(View.VISIBLE);
            } else {
                name.setTextColor(getResources().getColor(R.color.feature_disable));

                description.setTextColor(getResources().getColor(R.color.report_action_required));
                description.setText(R.string.premium_expired);
                icon = v.findViewById(R.id.feature_iv);
                icon.setAlpha(90);
                v.findViewById(R.id.feature_iv_status).setVisibility(View.GONE);
            }
        }

        if (featureViews.get(FeatureController.Feature.SURF_SECURITY) != null) {
            v = featureViews.get(FeatureController.Feature.SURF_SECURITY);
            name = v.findViewById(R.id.feature_name);
            description = v.findViewById(R.id.feature_des);
            icon = v.findViewById(R.id.feature_iv_status);
            description.setText(getString(R.string.main_safefurfing_des));
            description.setTextColor(getResources().getColor(R.color.feature_item_des));
            // Safe surfing shows OK only when its preference is on and the accessibility service
            // is enabled.
            boolean enableWtpValue = ParentalControlPrefs.getInstance().getBoolean(ParentalControlPrefs.wrsStatus);
            if (enableWtpValue && PermissionHelper.isAccessibilityServiceEnabled()) {
                icon.setImageResource(R.drawable.ico_feature_status_ok);
            } else {
                icon.setImageResource(R.drawable.ico_feature_status_caution);
            }

            if (FeatureController.isFeatureEnabled(getApplicationContext(), FeatureController.Feature.SURF_SECURITY)) {
                v.findViewById(R.id.feature_button).setOnClickListener(new FeatureClickListener(3));
                name.setTextColor(getResources().getColor(R.color.greyscale));
                description.setTextColor(getResources().getColor(R.color.feature_item_des));
                icon = v.findViewById(R.id.feature_iv);
                icon.setAlpha(255);
                v.findViewById(R.id.feature_iv_status).setVisibility(View.VISIBLE);
            } else {
                name.setTextColor(getResources().getColor(R.color.feature_disable));
                description.setTextColor(getResources().getColor(R.color.report_action_required));
                description.setText(R.string.premium_expired);
                icon = v.findViewById(R.id.feature_iv);
                icon.setAlpha(90);
                v.findViewById(R.id.feature_iv_status).setVisibility(View.GONE);
            }
        }

        if (featureViews.get(FeatureController.Feature.PAY_GUARD) != null) {
            v = featureViews.get(FeatureController.Feature.PAY_GUARD);
            name = v.findViewById(R.id.feature_name);
            description = v.findViewById(R.id.feature_des);
            icon = v.findViewById(R.id.feature_iv_status);
            description.setText(getString(R.string.main_evrivo_des));
            description.setTextColor(getResources().getColor(R.color.feature_item_des));
            // The pay-guard status follows ShortcutHelper.isProtectionEnabled.
            if (!ShortcutHelper.isProtectionEnabled(getApplicationContext())) {
                icon.setImageResource(R.drawable.ico_feature_status_caution);
            } else {
                icon.setImageResource(R.drawable.ico_feature_status_ok);
            }
            if (FeatureController.isFeatureEnabled(getApplicationContext(), FeatureController.Feature.PAY_GUARD)) {
                v.findViewById(R.id.feature_button).setOnClickListener(new FeatureClickListener(14));
                name.setTextColor(getResources().getColor(R.color.greyscale));
                description.setTextColor(getResources().getColor(R.color.feature_item_des));
                icon = v.findViewById(R.id.feature_iv);
                icon.setAlpha(255);
                v.findViewById(R.id.feature_iv_status).setVisibility(View.VISIBLE);
            } else {
                name.setTextColor(getResources().getColor(R.color.feature_disable));
                description.setTextColor(getResources().getColor(R.color.report_action_required));
                description.setText(R.string.premium_expired);
                icon = v.findViewById(R.id.feature_iv);
                icon.setAlpha(90);
                v.findViewById(R.id.feature_iv_status).setVisibility(View.GONE);
            }

        }
        updateLicenseExpireDate();

    }

    /**
     * Registers for EventBus before checkLicenseRegistration, so the events from a registration it
     * starts reach onLicenseChanged. Without a NetworkJobManager the screen finishes at once.
     */
    private void initServices() {
        jobManager = NetworkJobManager.getInstance(getApplicationContext());
        if (jobManager == null) {
            finish();
            return;
        }

        ScanPrefs.init(getApplicationContext());
        registerEventBus();

        checkLicenseRegistration();
        // Refreshes the billing-security app list, starts its threat scan in the background and
        // preloads its history, so its card and page have data.
        BillingAppHelper billingAppHelper = BaseApplication.getInstance().getModuleManager().getModule(ModuleKeys.BILLING_SECURITY);
        billingAppHelper.refreshApps();
        billingAppHelper.startThreatScanAsync();
        EvriVoDataLayer.getInstance().preloadHistory();
    }

    /**
     * Inflates the report page and the feature list and places them: in the portrait pager as
     * screens 0 and 1 with a page indicator, otherwise into the landscape containers. Feature
     * items are added in a fixed order, which decides their top, middle and bottom backgrounds.
     * onCreate calls this once; later refreshes only update these views.
     */
    private void initViews() {

        reportView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.main_ui_report, null);
        featureListView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.main_feature_list, null);
        featureContainer = featureListView.findViewById(R.id.ll_feature_list);
        // Resets the list and its counter, so addFeatureButton starts again from index 0.
        featureContainer.removeAllViews();
        featureViews.clear();
        featureCount = 0;

        mainUiView = findViewById(R.id.view_framework);
        mainUiViewLand = findViewById(R.id.view_framework_land);
        featuresLayout = findViewById(R.id.ll_features);

        if (mainUiView != null) {
            mainUiView.removeAllViews();
            mainUiView.addView(reportView);
            reportView.setTag(0);
            mainUiView.addView(featureListView);
            featureListView.setTag(1);
            // Raises the report page above the feature page so it is on top at start.
            reportView.bringToFront();
            updatePageIndicator(mainUiView.getCurScreen());
            mainUiView.setPageListener(page -> updatePageIndicator(page));
            findViewById(R.id.page_indicator_left).setOnClickListener( v -> onPageLeftClick(v));
            findViewById(R.id.page_indicator_right).setOnClickListener(v -> onPageRightClick(v));
        } else {
            if (mainUiViewLand != null) {
                mainUiViewLand.removeAllViews();
                mainUiViewLand.addView(reportView);
                mainUiViewLand.addView(featureListView);
            }

            if (featuresLayout != null) {
                featuresLayout.removeAllViews();
                featuresLayout.addView(featureListView);
            }
        }

        if (FeatureController.isFeatureVisible(getApplicationContext(), FeatureController.Feature.THREAT_SCAN)) {
            View featureView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.main_feature_item, null);
            TextView name = featureView.findViewById(R.id.feature_name);
            name.setText(R.string.antimalware);
            ImageView icon = featureView.findViewById(R.id.feature_iv);
            icon.setImageResource(R.drawable.ico_feature_threat_scanner);
            addFeatureButton(FeatureController.Feature.THREAT_SCAN, featureView);
        }

        if (FeatureController.isFeatureVisible(getApplicationContext(), FeatureController.Feature.PRIVACY_SCAN)) {
            View featureView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.main_feature_item, null);
            TextView name = featureView.findViewById(R.id.feature_name);
            name.setText(R.string.privacyscan_enty);
            ImageView icon = featureView.findViewById(R.id.feature_iv);
            icon.setImageResource(R.drawable.ico_feature_privacy_scanner);
            addFeatureButton(FeatureController.Feature.PRIVACY_SCAN, featureView);
        }

        if (FeatureController.isFeatureVisible(getApplicationContext(), FeatureController.Feature.SURF_SECURITY)) {
            View featureView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.main_feature_item, null);
            TextView name = featureView.findViewById(R.id.feature_name);
            name.setText(R.string.feature_wtp);
            ImageView icon = featureView.findViewById(R.id.feature_iv);
            icon.setImageResource(R.drawable.ico_feature_surf_parental_control);
            addFeatureButton(FeatureController.Feature.SURF_SECURITY, featureView);
        }
        if (FeatureController.isFeatureVisible(getApplicationContext(), FeatureController.Feature.PAY_GUARD)) {
            View featureView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.main_feature_item, null);
            TextView name = featureView.findViewById(R.id.feature_name);
            name.setText(R.string.feature_evrivo);
            ImageView icon = featureView.findViewById(R.id.feature_iv);
            icon.setImageResource(R.drawable.ico_feature_evrivo);
            addFeatureButton(FeatureController.Feature.PAY_GUARD, featureView);
        }

        addTailShadow();

        // The scan button goes through the same code path as drop-down action 8, including its
        // license, update and network checks.
        scanDeviceButton = findViewById(R.id.btn_scan_device);
        scanDeviceButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                new FeatureClickListener(8).onClick(view);
            }
        });

        showReportButton = findViewById(R.id.btn_show_report);
        showReportButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(TmmsSuiteComMainEntry.this, ReportMainActivity.class);
                startActivity(intent);
            }
        });

        // The badge starts hidden, so updateInfoBadge's visibility check matches the fact that it
        // is not attached yet.
        infoBadge = BadgeDrawable.createFromResource(this, R.xml.info_badge);
        infoBadge.setHorizontalOffset(getResources().getDimensionPixelSize(R.dimen.main_info_badge_horizon_offset));
        infoBadge.setVerticalOffset(getResources().getDimensionPixelSize(R.dimen.main_info_badge_vertical_offset));
        if (infoBadge.isVisible()) {
            infoBadge.setVisible(false);
        }
        TextView tvExtendLicense = reportView.findViewById(R.id.btn_extend_license);
        LinkifyUtil.underline(tvExtendLicense);
    }


    /**
     * Inferred from the inflated layout, not from the device configuration: true only when neither
     * the pager nor the landscape container exists.
     */
    private boolean isLandscape() {
        return mainUiView == null && mainUiViewLand == null;
    }

    /**
     * True only on API 31 (S) or later, and only for a Build.MODEL listed in
     * multi_window_mainui_support_models.
     */
    private boolean isMultiWindowModel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            String[] multiWindowSupportModels = getResources().getStringArray(R.array.multi_window_mainui_support_models);
            if (Arrays.asList(multiWindowSupportModels).contains(Build.MODEL)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Snaps only when another screen is current, which avoids a needless scroll.
     */
    private void onPageLeftClick(View view) {
        if (mainUiView.getCurScreen() != 0) {
            mainUiView.snapToScreen(0);
        }
    }

    private void onPageRightClick(View view) {
        if (mainUiView.getCurScreen() != 1) {
            mainUiView.snapToScreen(1);
        }
    }

    /**
     * Any result code 1 starts a manual scan in mode 1 as a single-top launch with NEW_TASK,
     * whatever the request code. The offline alert from action 8 is the activity started for a
     * result here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == 1) {
            ScanningActivity.toStartScan = true;
            scanInfo.isSdcardSwitch();
            ScanningActivity.setScanMode(1);
            Intent scanning = new Intent(getApplicationContext(), ScanningActivity.class);
            scanning.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            scanning.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(scanning);
        }
    }

    /**
     * Dialog button handlers: each dismisses its dialog first, then finishes the screen, retries,
     * or moves on to the log prompt 1113.
     */
    private void finishOnNegative(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    /**
     * Starts registration and its spinner, then closes the error dialog.
     */
    private void retryDeviceRegistration(DialogInterface dialog, int id) {
        startRegistration();
        dialog.dismiss();
    }

    /**
     * Moves from an error dialog to the log-collection prompt 1113.
     */
    private void showLogPromptOnError(DialogInterface dialog, int id) {
        dialog.dismiss();
        showDialog(1113);
    }

    private void finishOnErrorOk(DialogInterface dialog, int id) {
        dialog.dismiss();
        finish();
    }

    private void finishOnTokenOk(DialogInterface dialog, int id)
    {
        dialog.dismiss();
        finish();
    }

    private void showLogPromptOnNeutral(DialogInterface dialog, int id) {
        dialog.dismiss();
        showDialog(1113);
    }

    private void finishOnCancelLog(DialogInterface dialog, int id) {
        dialog.dismiss();
        finish();
    }

    /**
     * Registers the callback handler before sending, so a fast reply is not missed. It sends one
     * explicit broadcast to each component that resolves the collect action, tagged "AuthError".
     * It then shows the collecting dialog 1114, which logCollectorHandler later replaces.
     */
    private void startLogCollection(DialogInterface dialog, int id) {
        LogCollectionCallbackReceiver.setCallbackHandler(logCollectorHandler);
        for (ComponentName c : IntentComponentResolver.getComponentsForAction(
                "com.pelsavio.tmmssuite.supporttool.TMMS_LOG_COLLECT_TASK")) {
            Intent intent = new Intent("com.pelsavio.tmmssuite.supporttool.TMMS_LOG_COLLECT_TASK");
            intent.setComponent(c);
            intent.putExtra(IntentExtras.EXTRA_REPORT_TYPE, "AuthError");
            sendBroadcast(intent);
        }

        dialog.dismiss();
        showDialog(1114);
    }

    /**
     * Sends the matching cancel broadcast to each resolved component, then closes the screen.
     */
    private void stopLogCollection(DialogInterface dialog, int id) {
        for (ComponentName c : IntentComponentResolver.getComponentsForAction(
                "com.pelsavio.tmmssuite.supporttool.CANCEL_LOG_COLLECT_TASK")) {
            Intent intent = new Intent("com.pelsavio.tmmssuite.supporttool.CANCEL_LOG_COLLECT_TASK");
            intent.setComponent(c);
            intent.putExtra(IntentExtras.EXTRA_REPORT_TYPE, "AuthError");
            sendBroadcast(intent);
        }

        dialog.dismiss();
        finish();
    }

    /**
     * Opens the login screen with CLEAR_TOP, which clears activities above an existing instance,
     * and finishes this one.
     */
    private void openLoginOnRetry(DialogInterface dialog, int id) {
        dialog.dismiss();
        Intent intentLoginSuite = new Intent(TmmsSuiteComMainEntry.this,
                LolaLoginActivity.class);
        intentLoginSuite.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentLoginSuite);
        finish();
    }

    private void finishOnExpiredOk(DialogInterface dialog, int id) {
        dialog.dismiss();
        finish();
    }

    private void finishOnRobinError(DialogInterface dialog, int id) {
        dialog.dismiss();
        finish();
    }

    private void showLogPromptOnRobinError(DialogInterface dialog, int id) {
        dialog.dismiss();
        showDialog(1113);
    }

    private void showLogPromptOnFreeTrialError(DialogInterface dialog, int id) {
        dialog.dismiss();
        showDialog(1113);
    }

    private void showLogPromptOnLogin(DialogInterface dialog, int id) {
        dialog.dismiss();
        showDialog(1113);
    }

    private void finishOnKeepError(DialogInterface dialog, int id) {
        dialog.dismiss();
        finish();
    }

    /**
     * Maps a numeric action code to a destination, so one class serves feature items, report
     * cards, the scan button and drop-down actions. Unknown codes do nothing.
     */
    private class FeatureClickListener implements View.OnClickListener {
        int actionCode = 0;

        public FeatureClickListener(int actionCode) {
            this.actionCode = actionCode;
        }

        @Override
        public void onClick(View arg0) {
            Intent intent = null;
            switch (this.actionCode) {
                case 1: // click threat scanner button, go to threat scanner page
                    launchThreatScanner(true);
                    return;

                case 2: // click privacy scanner button, go to privacy scanner page
                    intent = new Intent(TmmsSuiteComMainEntry.this, PrivacyScannerMainActivity.class);
                    break;

                case 3: // click safe surfing button, go to safe surfing page
                    intent = new Intent(TmmsSuiteComMainEntry.this, WtpMainActivity.class);
                    break;
                case 14: // click pay guard button, go to pay guard page
                    intent = new Intent(TmmsSuiteComMainEntry.this, EvrivoMainActivity.class);
                    break;
                // Manual scan. It stops with the expired dialog when threat scanning is disabled,
                // and opens the conflict screen while an update runs. It needs a connected or
                // connecting network; offline it opens NetworkAlert4Cloud for a result, which
                // onActivityResult turns into a scan.
                case 8: // click scan device button
                    if (!FeatureController.isFeatureEnabled(getApplicationContext(),
                            FeatureController.Feature.THREAT_SCAN)) {
                        Log.d(TAG, "License expired!");
                        showLicenseExpiredDialog();
                        return;
                    }

                    if (UpdateManager.isUpdating()) {
                        Log.d(TAG, "Yes,ManualScanConflictWithAU.");
                        showAuConflict(2);
                        return;
                    }
                    ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    // getActiveNetworkInfo returns null when no network is active, which counts as
                    // offline here.
                    NetworkInfo ni = cm.getActiveNetworkInfo();
                    boolean isConnectivity = false;
                    if (ni != null && (ni.isConnectedOrConnecting())) {
                        isConnectivity = true;
                    }
                    if (isConnectivity) {
                        ScanningActivity.toStartScan = true;
                        int scanMode = 1;
                        if (FeatureController.isFeatureEnabled(getApplicationContext(),
                                FeatureController.Feature.THREAT_SCAN)) {
                            scanInfo.isSdcardSwitch();
                        } else {
                            scanMode = 0;
                        }
                        ScanningActivity.setScanMode(scanMode);
                        intent = new Intent(TmmsSuiteComMainEntry.this,
                                ScanningActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    } else {
                        Intent i = new Intent(getApplicationContext(),
                                NetworkAlert4Cloud.class);
                        i.putExtra("alert_type", 1);
                        startActivityForResult(i, 0);
                        return;
                    }
                    break;

                // Codes 9 and 10 open the same history screen with risk type 1 or 2. Codes 12 and
                // 13 open the result screen with matching scan and display types.
                case 9: // click threat scan found, go to result page
                    intent = new Intent(TmmsSuiteComMainEntry.this, ScanSummaryHistoryActivity.class);
                    intent.putExtra("scan_summary_risk_type", 1);
                    break;
                case 10: // click privacy scan found, go to result page
                    intent = new Intent(TmmsSuiteComMainEntry.this, ScanSummaryHistoryActivity.class);
                    intent.putExtra("scan_summary_risk_type", 2);
                    break;
                case 13:
                    intent = new Intent(TmmsSuiteComMainEntry.this, ScanResultActivity.class);
                    intent.putExtra("SCAN_TYPE_TAG", 2);
                    intent.putExtra("display_type", 2);
                    break;
                case 12:
                    intent = new Intent(TmmsSuiteComMainEntry.this, ScanResultActivity.class);
                    intent.putExtra("SCAN_TYPE_TAG", 1);
                    intent.putExtra("display_type", 1);
                    break;
                default:
                    return;
            }

            startActivity(intent);

        }
    }

    /**
     * Appends an item and sets backgrounds so the first looks like a top piece, the newest like a
     * bottom piece and those between like middle pieces. Example with three features: item 0 gets
     * top; item 1 gets bottom while item 0 stays top, since index 0 is never changed; item 2 gets
     * bottom and item 1 turns middle. In landscape the first item takes the middle background.
     */
    private void addFeatureButton(FeatureController.Feature feature, View v) {
        Log.d(TAG, "addFeatureButton: " + feature);

        if (featureCount == 0) {
            if (isLandscape()) {
                v.findViewById(R.id.feature_button).setBackgroundResource(getFeatureLayoutId());
            } else {
                v.findViewById(R.id.feature_button).setBackgroundResource(R.drawable.feature_above);
            }

        } else {

            if (featureCount - 1 > 0) {
                featureContainer.getChildAt(featureCount - 1).findViewById(R.id.feature_button)
                        .setBackgroundResource(getFeatureLayoutId());
            }

            v.findViewById(R.id.feature_button).setBackgroundResource(R.drawable.feature_bottom);
        }

        // Weight 1 on every item shares the container's spare space equally among them.
        android.widget.LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1);
        v.setLayoutParams(param);
        featureViews.put(feature, v);
        featureContainer.addView(v, featureCount);
        featureCount++;
    }

    /**
     * The name says screen-on, but this toggles FLAG_NOT_TOUCHABLE. Passing false makes the window
     * ignore all touches; passing true restores them. tryShowTip passes false so the user cannot
     * tap during the tutorial animation. launchFirstTipIfNecessary and onPause pass true, so
     * input always comes back once the tip starts or the screen leaves the foreground.
     */
    private void setKeepScreenOn(boolean keepScreenOn) {
        if (keepScreenOn) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Redirects run before any service or view setup, so a redirected launch does no work: the
     * multi-window relaunch, the migration screen, then the migration guides. Services start
     * before views, and saved error fields are restored last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.d(TAG, "Orientation is landscape");
        } else {
            Log.d(TAG, "Orientation is portrait");
        }

        if (isMultiWindowModel()) {
            if (inMultiWindowMode) {
                Log.d(TAG, "Main UI is in multi window support mode");
            } else {
                Log.d(TAG, "This is multi window support model, restarts main UI");

                // Carries over flags and extras, so the relaunched screen sees the same launch
                // request.
                Intent origIntent = getIntent();
                Intent newIntent = new Intent(TmmsSuiteComMainEntry.this, MultiWindowSupportMainEntry.class);
                newIntent.setFlags(origIntent.getFlags());
                if (origIntent.getExtras() != null) {
                    newIntent.putExtras(origIntent.getExtras());
                }
                startActivity(newIntent);
                finish();
                return;
            }
        }

        setContentView(R.layout.main_ui);

        scanInfo = AppPrefs.getInstance(getApplicationContext());
        ScanPrefs.init(getApplicationContext());

        Log.d(TAG, "Next schedule EC time: " + ECScheduler.formatTime(LicensePreferences.getInstance(getApplicationContext()).getNextEcTime()));
        Log.d(TAG, "Next schedule AU check time: " + ECScheduler.formatTime(LicensePreferences.getInstance(getApplicationContext()).getNextAuCheckTime()));
        Log.d(TAG, "Next schedule AU available time: " + ECScheduler.formatTime(LicensePreferences.getInstance(getApplicationContext()).getNextAuAvailableTime()));

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_main_ui_action_bar));
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle(null);

        menuHelper = new ActivityHelper(this);
        // The migration screen takes over with CLEAR_TOP, and this screen finishes before any
        // setup.
        if (VbMigrationHelper.mustShowMigrationUi(this)) {
            Intent i = new Intent(this, SettingMigrationActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }
        // Migration guides are checked here only for the NONE service type; onResume checks them
        // for every type.
        if (LicenseManager.getServices(this)
                .equals(LicenseAdapter4KDDI.KDDIServices.NONE)
                && checkLicenseAndRedirect(this)) {
            finish();
            return;
        }
        SettingMigrationManager settingMigrationManager = SettingMigrationManager.getInstance();
        // The migration toast appears once, because the flag is reset right after.
        if (settingMigrationManager.isMigrated()) {
            Toast.makeText(TmmsSuiteComMainEntry.this, R.string.migration_complete_toast, Toast.LENGTH_LONG).show();
            settingMigrationManager.setMigrated(false);
            FireBaseTracker.getInstance(TmmsSuiteComMainEntry.this).logSettingMigrationToastShown();
        }
        initServices();
        initViews();
        if (savedInstanceState != null) {
            showAction = savedInstanceState.getBoolean("is_show_action");
            freeTrialErrorCode = savedInstanceState.getInt("ft_last_error_code");
            smartPassAuthCode = savedInstanceState.getInt("smartpass_last_auth_code");
            robinErrorCode = savedInstanceState.getString("smartpass_last_error_code_string");
            robinErrorSubcode = savedInstanceState.getString("smartpass_last_error_message");
        }

    }

    /**
     * Places a feature's cards in the next of four slots and records that slot as 1 to 4 in
     * reportPositions; a fifth card is rejected. With several cards, only the first starts visible
     * and refreshRunnable cycles the rest. The 0 written to reportIndexes is what admits the
     * feature to the rotation.
     */
    private void addReportCard(FeatureController.Feature feature, ArrayList<View> views,
                               final View.OnClickListener listener, boolean hasMarker) {
        if (reportView == null) {
            Log.e(TAG, "mReportView is null");
            return;
        }

        if (views == null) {
            Log.e(TAG, "add view is null");
            return;
        }

        Log.d(TAG, "mFeatureReportPos: " + reportPosition);
        if (reportPosition > 3) {
            Log.e(TAG, "all report position have been used");
            return;
        }

        int newCid = R.id.ll_report1;
        int newIid = 0;

        switch (reportPosition) {
            case 0:
                reportPositions.put(feature, 1);
                newCid = R.id.ll_report1;
                newIid = R.id.iv_preminum1;
                break;
            case 1:
                reportPositions.put(feature, 2);
                newCid = R.id.ll_report2;
                newIid = R.id.iv_preminum2;
                break;
            case 2:
                reportPositions.put(feature, 3);
                newCid = R.id.ll_report3;
                newIid = R.id.iv_preminum3;
                break;
            case 3:
                reportPositions.put(feature, 4);
                newCid = R.id.ll_report4;
                newIid = R.id.iv_preminum4;
                break;
        }

        // Slot layout depends on the count. Filling the third slot makes it the bottom piece and
        // hides slot four; filling the fourth shows slot four and restyles slot three.
        if (reportPosition == 2) {
            reportView.findViewById(R.id.rl_report3).setBackgroundResource(R.drawable.bg_report_body_non_gms_tablet_bottom);
            reportView.findViewById(R.id.rl_report4).setVisibility(View.GONE);
        } else if (reportPosition == 3) {
            reportView.findViewById(R.id.rl_report3).setBackgroundResource(R.drawable.bg_report_body_left_bottom);
            reportView.findViewById(R.id.rl_report4).setVisibility(View.VISIBLE);
        }

        // The premium marker shows only when the caller asks for it and MarketChannel.getType() is
        // neither 1 nor 3.
        if (hasMarker == true && MarketChannel.getType() != 1 && MarketChannel.getType() != 3) {
            reportView.findViewById(newIid).setVisibility(View.VISIBLE);
        } else {
            reportView.findViewById(newIid).setVisibility(View.GONE);
        }

        FrameLayout cardLayout = reportView.findViewById(newCid);
        // Emptying the slot first keeps a rebuild from stacking cards from an earlier pass.
        cardLayout.removeAllViews();

        if (views.size() > 1) {
            for (int i = 0; i < views.size(); i++) {
                View v = views.get(i);
                if (i == 0) {
                    v.setVisibility(View.VISIBLE);
                } else {
                    v.setVisibility(View.INVISIBLE);
                }
                cardLayout.addView(views.get(i), i);
            }
        } else {
            cardLayout.addView(views.get(0), 0);
        }
        // setReportItemStatus removes this listener for a disabled feature. It comes back only
        // when setReportView places the card again.
        cardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
            }
        });

        reportIndexes.put(feature, 0);
        reportPosition++;
    }

    /**
     * Skipped in landscape and when ServiceConfig.isEnabledByDefault returns false. The extend
     * button opens the license-extension flow and logs the tap.
     */
    private void updateLicenseExpireDate() {
        if(isLandscape()){
            Log.d(TAG, "landscape, don't setLicenseExpireDate");
            return;
        }

        if (!ServiceConfig.isEnabledByDefault()) {
            return;
        }

        TextView expireDate = reportView.findViewById(R.id.tv_expire_date);
        Button extendLicenseBtn = reportView.findViewById(R.id.btn_extend_license);
        extendLicenseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityHelper.openExtendLicense(TmmsSuiteComMainEntry.this);
                FireBaseTracker.getInstance(getApplicationContext()).logExtendLicenseClicked();
            }
        });

        int colorId;
        String expDateStr;

        if ((LicenseManager.getServices(this) == LicenseAdapter4KDDI.KDDIServices.FREE_TRIAL)
                && !LicenseManager.isLicenseExpired(this)) {
            colorId = R.color.red;
            expDateStr = getString(R.string.preference_expired) + " " + LicenseManager.getMaskedSerial(this);
            expireDate.setText(expDateStr);

        } else {
            if (LicenseManager.isLicenseActive(getApplicationContext())) {
                colorId = R.color.red;
                expDateStr = getString(R.string.kddi_license_expired);
                expireDate.setText(expDateStr);
            } else {
                colorId = R.color.report_item_title;

                expireDate.setText(R.string.kddi_license_valid);
            }
        }

        expireDate.setTextColor(getResources().getColor(colorId));
    }

    /**
     * With three or fewer items, a filler item fills the list and the last real item becomes a
     * middle piece; with four it is skipped. A stretched shadow image then goes after everything.
     * Example: two features give item 1 middle, the filler at index 2 (count 3) and the shadow at
     * 3. Four features give the shadow at 4, and the count stays 4.
     */
    private void addTailShadow() {

        if (featureCount <= 3) {
            Log.d(TAG, "add tball");

            if (featureCount - 1 > 0) {
                featureContainer.getChildAt(featureCount - 1).findViewById(R.id.feature_button)
                        .setBackgroundResource(getFeatureLayoutId());
            }

            View v = LayoutInflater.from(getApplicationContext()).inflate(
                    R.layout.main_feature_tball, null);
            android.widget.LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1);
            v.setLayoutParams(param);
            featureContainer.addView(v, featureCount);
            featureCount++;
        }
        ImageView shadow = new ImageView(this);
        shadow.setImageDrawable(this.getResources().getDrawable(R.drawable.img_main_ui_shadow_r));
        shadow.setScaleType(ImageView.ScaleType.FIT_XY);
        shadow.setLayoutParams(
                new Gallery.LayoutParams(
                        Gallery.LayoutParams.MATCH_PARENT,
                        Gallery.LayoutParams.WRAP_CONTENT));
        featureContainer.addView(shadow, featureCount);

    }

    /**
     * position is the 1-based slot from reportPositions; values outside 1 to 4 are logged and
     * ignored. Expired: the grey overlay shows and clicks are removed. Not expired: the overlay
     * hides and clicks are re-enabled, relying on the listener addReportCard set during the same
     * refresh.
     */
    private void setReportItemStatus(final int position, final boolean isExpired) {

        Log.d(TAG, "setReportItemStatus: " + position + ", isExpired: " + isExpired);

        int iid = 0;
        int cid = 0;

        switch (position) {
            case 1:
                iid = R.id.grey_report1;
                cid = R.id.ll_report1;
                break;
            case 2:
                iid = R.id.grey_report2;
                cid = R.id.ll_report2;
                break;
            case 3:
                iid = R.id.grey_report3;
                cid = R.id.ll_report3;
                break;
            case 4:
                iid = R.id.grey_report4;
                cid = R.id.ll_report4;
                break;
            default:
                break;
        }

        if (iid == 0) {
            Log.e(TAG, "invalid pos, return");
            return;
        }

        if (isExpired) {
            reportView.findViewById(iid).setVisibility(View.VISIBLE);
            FrameLayout cardLayout = reportView.findViewById(cid);
            cardLayout.setOnClickListener(null);
            cardLayout.setClickable(false);
        } else {
            reportView.findViewById(iid).setVisibility(View.GONE);
            FrameLayout cardLayout = reportView.findViewById(cid);
            cardLayout.setClickable(true);
        }

    }

    /**
     * Returns ScanPrefs.isFirstScanAlert unchanged. Callers add the caution icon and the scan
     * action when it is false.
     */
    private boolean isScanNeeded() {

        return ScanPrefs.isFirstScanAlert();
    }

    /**
     * Rebuilds the report cards from scratch in slot order: threat, privacy, safe surfing, pay
     * guard. Each is added only when the feature is visible and a slot is left. All titles share
     * one last-scan phrase from getLastScanText. It then restarts the rotation timer with exactly
     * one post pending. Skipped in landscape, which has no report slots.
     */
    private void setReportView() {

        if (isLandscape()) {
            Log.d(TAG, "landscape, don't setReportItem");
            return;
        }

        reportPosition = 0;
        reportViews.clear();
        reportIndexes.clear();
        reportPositions.clear();

        Log.d(TAG, "setReportView");

        ScanHistoryStore store = ScanHistoryStore.getInstance(getApplicationContext());
        String text = getLastScanText(store.getLastUpdateTime());

        if (FeatureController.isFeatureVisible(getApplicationContext(), FeatureController.Feature.THREAT_SCAN)
                && reportPosition <= 3) {

            ArrayList<View> views = new ArrayList<>();
            View.OnClickListener listener;
            View header;

            int tScanned = store.sumScannedFiles(1, true);
            int tFound = store.sumRiskFiles(1, true);

            // With scans on record, a found-threats card comes first when threats were found, then
            // the scanned-count card, so the rotation alternates them and a tap opens history.
            // With no scans, a single first-use card opens the scanner.
            if (tScanned > 0) {
                listener = new FeatureClickListener(9);

                if (tFound > 0) {
                    View found = LayoutInflater.from(getApplicationContext()).inflate(R.layout.main_report_threats_found, null);
                    TextView td = found.findViewById(R.id.tv_threat_found_title);
                    td.setText(String.format(getResources().getString(R.string.main_threat_found_title), text));
                    TextView tr = found.findViewById(R.id.tv_threat_found);
                    tr.setText(formatCount(tFound));
                    views.add(found);
                }

                header = LayoutInflater.from(getApplicationContext()).inflate(R.layout.main_report_threats_scanned, null);
                TextView td = header.findViewById(R.id.tv_threat_scanned_title);
                td.setText(String.format(getResources().getString(R.string.main_threat_scanned_title), text));
                TextView tr = header.findViewById(R.id.tv_threat_scanned);
                tr.setText(formatCount(tScanned));
            } else {
                listener = new FeatureClickListener(1);
                header = LayoutInflater.from(getApplicationContext()).inflate(R.layout.main_report_first, null);
                ImageView di = header.findViewById(R.id.iv_icon);
                di.setImageResource(R.drawable.ico_feature_threat_scanner);
                TextView dt = header.findViewById(R.id.tv_title);
                dt.setText(R.string.antimalware);
                TextView dc = header.findViewById(R.id.tv_content);
                dc.setText(R.string.main_threat_first);
            }

            views.add(header);
            addReportCard(FeatureController.Feature.THREAT_SCAN, views, listener, false);
            reportViews.put(FeatureController.Feature.THREAT_SCAN, views);
        }

        if (FeatureController.isFeatureVisible(getApplicationContext(), FeatureController.Feature.PRIVACY_SCAN)
                && reportPosition <= 3) {

            ArrayList<View> views = new ArrayList<>();
            View.OnClickListener listener;

            int tScanned = store.sumScannedFiles(2, true);
            int tFound = store.sumRiskFiles(2, true);

            // Same pattern as the threat card, for privacy history type 2.
            if (tScanned > 0) {
                listener = new FeatureClickListener(10);
                View header;

                if (tFound > 0) {
                    header = LayoutInflater.from(getApplicationContext()).inflate(R.layout.main_report_privacy_found, null);
                    TextView tdf = header.findViewById(R.id.tv_privacy_found_title);
                    tdf.setText(String.format(getResources().getString(R.string.main_privacy_found_title), text));
                    TextView trf = header.findViewById(R.id.tv_privacy_found);
                    trf.setText(formatCount(tFound));
                    views.add(header);
                }

                header = LayoutInflater.from(getApplicationContext()).inflate(R.layout.main_report_privacy_scanned, null);
                TextView tds = header.findViewById(R.id.tv_privacy_scanned_title);
                tds.setText(String.format(getResources().getString(R.string.main_privacy_scanned_title), text));
                TextView trs = header.findViewById(R.id.tv_privacy_scanned);
                trs.setText(formatCount(tScanned));
                views.add(header);
            } else {
                listener = new FeatureClickListener(2);
                View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.main_report_first, null);
                ImageView di = view.findViewById(R.id.iv_icon);
                di.setImageResource(R.drawable.ico_feature_privacy_scanner);
                TextView dt = view.findViewById(R.id.tv_title);
                dt.setText(R.string.privacyscan_enty);
                TextView dc = view.findViewById(R.id.tv_content);
                dc.setText(R.string.main_privacy_first);
                views.add(view);
            }

            addReportCard(FeatureController.Feature.PRIVACY_SCAN, views, listener, true);
            reportViews.put(FeatureController.Feature.PRIVACY_SCAN, views);
        }

        Date now = new Date();
        long endTime = now.getTime();
        // One year back from now in milliseconds: 365 × 24 × 60 × 60 × 1000 = 31,536,000,000. The
        // long suffix keeps the arithmetic in long, since the result is beyond the int limit of
        // 2,147,483,647.
        long startTime = endTime - 365 * 24 * 60 * 60 * 1000L;

        if (FeatureController.isFeatureVisible(getApplicationContext(), FeatureController.Feature.SURF_SECURITY)
                && reportPosition <= 3) {
            // Counts history records of types 0 and 1 inside that year.
            int wtpKil = HistoryRecords.countByTypeBetween(getApplicationContext(), 0, startTime, endTime) + HistoryRecords.countByTypeBetween(getApplicationContext(), 1, startTime, endTime);
            ArrayList<View> views = new ArrayList<>();

            View header = LayoutInflater.from(getApplicationContext()).inflate(R.layout.main_report_wtp, null);
            TextView td = header.findViewById(R.id.tv_safesurfing_title);
            td.setText(String.format(getResources().getString(R.string.main_report_wtp), text));
            TextView tp = header.findViewById(R.id.tv_wtp_num);
            tp.setText(Integer.toString(wtpKil));
            views.add(header);
            // reportViews is filled before addReportCard here, unlike for the scan cards. The
            // order makes no difference, because addReportCard does not read that map.
            reportViews.put(FeatureController.Feature.SURF_SECURITY, views);
            addReportCard(FeatureController.Feature.SURF_SECURITY, views, new FeatureClickListener(3), true);
        }

        if (FeatureController.isFeatureVisible(getApplicationContext(), FeatureController.Feature.PAY_GUARD)
                && reportPosition <= 3) {
            ScanLogDatabase scanLogDatabase = new ScanLogDatabase(getApplicationContext());
            int bsKil = scanLogDatabase.getNonBillingRecords().size();
            ArrayList<View> views = new ArrayList<>();

            View header = LayoutInflater.from(getApplicationContext()).inflate(R.layout.main_report_evrivo, null);
            TextView td = header.findViewById(R.id.tv_pay_guard_title);
            td.setText(String.format(getResources().getString(R.string.main_report_evrivo), text));
            TextView tp = header.findViewById(R.id.tv_pay_guard_num);
            tp.setText(Integer.toString(bsKil));
            views.add(header);
            reportViews.put(FeatureController.Feature.PAY_GUARD, views);
            addReportCard(FeatureController.Feature.PAY_GUARD, views, new FeatureClickListener(14), true);
        }

        refreshHandler.removeCallbacks(refreshRunnable);
        refreshHandler.postDelayed(refreshRunnable, COME_FEATURE_REPORT_REFRESH_INTERVAL);
    }

    /**
     * Rebuilds the action list from current state and sets the badge count. Each action adds 1,
     * except threat removal, which adds its threat count. Example: scan needed (1) + 3 threats +
     * missing permissions (1) = 5, and counts above 99 read "99+". The panel opens by itself only
     * when showAction is set and the tutorial is done, or when the intent carries
     * isOpenMainUiAlert.
     */
    private void setupDropDownActions() {
        Log.d(TAG, "setDropDownAction");
        // dropDownView is first assigned here. tryShowTip and launchFirstTipIfNecessary need this
        // to have run.
        dropDownView = findViewById(com.google.android.material.R.id.dropdown_menu);
        dropDownView.clearActionViews();
        LayoutInflater inflater = getLayoutInflater();
        int actionCount;

        if (!isScanNeeded() && FeatureController.isFeatureEnabled(getApplicationContext(), FeatureController.Feature.THREAT_SCAN)) {
            View action = inflater.inflate(R.layout.main_ui_action, null);
            TextView actionDes = action.findViewById(R.id.tv_action_des);
            actionDes.setText(R.string.scan_device_action);
            actionDes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            dropDownView.addActionView(DropDownView.ACTION_TYPE.NEED_SCAN, action);
            dropDownView.setActionClickListener(DropDownView.ACTION_TYPE.NEED_SCAN, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new FeatureClickListener(8).onClick(view);
                }
            });
            actionCount = 1;
        } else {
            actionCount = 0;
        }

        ScanPrefs.init(getApplicationContext());
        // Threat removal is offered only when threat scanning is enabled, results exist, and
        // SCAN_AU_SHARED does not report a manual scan as "Running".
        String scanStatus = getSharedPreferences("SCAN_AU_SHARED", Context.MODE_PRIVATE).getString("KEY_MANUAL_SCAN_STATUS", "N/A");
        int threatCount = ScanResultDb.getInstance(getApplicationContext()).getCount();
        Log.d(TAG, "threatCount: " + threatCount);
        if (FeatureController.isFeatureEnabled(getApplicationContext(), FeatureController.Feature.THREAT_SCAN) && threatCount > 0
                && !scanStatus.equals("Running")) {
            actionCount += threatCount;
            View action = inflater.inflate(R.layout.main_ui_action, null);
            TextView actionDes = action.findViewById(R.id.tv_action_des);
            actionDes.setText(buildCountSpan(getResources().getString(R.string.main_action_remove_threat), threatCount));
            dropDownView.addActionView(DropDownView.ACTION_TYPE.CLEAR_THREAT, action);
            dropDownView.setActionClickListener(DropDownView.ACTION_TYPE.CLEAR_THREAT, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new FeatureClickListener(12).onClick(view);
                }
            });
        }

        // Any one missing permission or setting adds a single shared action that opens
        // PermissionRequestActivity.
        if (!PermissionHelper.hasUsageStatsAccess(getApplicationContext()) || !PermissionHelper.hasLocationPermission(this)
                || !PermissionHelper.canDrawOverlaysCompat(getApplicationContext()) || !PermissionHelper.hasStorageAccess(getApplicationContext())
                || !PermissionHelper.hasNotificationPermission(this) || !PermissionHelper.isIgnoringBatteryOptimizations(this)
                || !PermissionHelper.hasPhonePermission(this) || !PermissionHelper.hasDeviceAdmin(this)) {
            actionCount++;
            View action = inflater.inflate(R.layout.main_ui_action, null);
            TextView actionDes = action.findViewById(R.id.tv_action_des);
            actionDes.setText(getString(R.string.main_action_allow_permissions));
            if (new WhatsNewManager(this).shouldRefreshNotifications()) {
                refreshNotifications();
            }
            actionDes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            dropDownView.addActionView(DropDownView.ACTION_TYPE.MISSING_PERMISSIONS, action);
            dropDownView.setActionClickListener(DropDownView.ACTION_TYPE.MISSING_PERMISSIONS, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(TmmsSuiteComMainEntry.this, PermissionRequestActivity.class);
                    intent.putExtra("KEY_FROM", "from_main_ui_action_card");
                    intent.putExtra("KEY_REQUEST_TITLE", getString(R.string.request_permissions_message));
                    startActivity(intent);
                }
            });
        }

        // Offered when background data is restricted on metered networks; the action opens the
        // system screen for this package.
        if (new DataSaverChecker(Build.VERSION.SDK_INT).isBackgroundRestrictedOnMetered(this)) {
            actionCount++;
            View action = inflater.inflate(R.layout.main_ui_action, null);
            TextView actionDes = action.findViewById(R.id.tv_action_des);
            actionDes.setText(getString(R.string.background_network_action));
            actionDes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            dropDownView.addActionView(DropDownView.ACTION_TYPE.BACKGROUND_NETWORK_RESTRICTED, action);
            dropDownView.setActionClickListener(DropDownView.ACTION_TYPE.BACKGROUND_NETWORK_RESTRICTED, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent("android.settings.IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS");
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            });
        }

        // Offered when real-time threat scanning is off. launchThreatScanner(false) goes straight
        // to the scanner page.
        if (!AppPrefs.getInstance(getApplicationContext()).isRtScan()) {
            actionCount++;
            View action = inflater.inflate(R.layout.main_ui_action, null);
            TextView actionDes = action.findViewById(R.id.tv_action_des);
            actionDes.setText(getString(R.string.main_action_enable_threat_rtscan));
            actionDes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            dropDownView.addActionView(DropDownView.ACTION_TYPE.REALTIME_SCAN_DISABLED, action);
            dropDownView.setActionClickListener(DropDownView.ACTION_TYPE.REALTIME_SCAN_DISABLED, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchThreatScanner(false);
                }
            });
        }

        // The summary header lives in the activity layout in landscape and in the report page
        // otherwise.
        LinearLayout mainAction = (LinearLayout) (isLandscape() ? findViewById(R.id.main_action) : reportView.findViewById(R.id.main_action));
        mainAction.bringToFront();
        RelativeLayout actionRequired = mainAction.findViewById(R.id.rl_action_required);
        RelativeLayout actionOk = mainAction.findViewById(R.id.rl_action_ok);
        // Whether any action was added is read from the drop-down's child count, not from
        // actionCount.
        if (dropDownView.getChildCount() > 0) {
            actionRequired.setVisibility(View.VISIBLE);
            actionOk.setVisibility(View.GONE);
            TextView actionNumber = actionRequired.findViewById(R.id.tv_action_number);
            actionNumber.setText(actionCount > 99 ? "99+" : Integer.toString(actionCount));
            actionRequired.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dropDownView.getCurrentDropDownStatus() == DropDownView.DROP_DOWN_STATUS.SHOW) {
                        dropDownView.hide();
                        showAction = false;
                    } else {
                        showAction = true;
                        dropDownView.show();
                    }
                }
            });
            if (showAction && !ScanPrefs.isFirstUse()) {
                dropDownView.show();
            }
            if (getIntent().getBooleanExtra("isOpenMainUiAlert", false)) {
                Log.d(TAG, "From background network notification, show dropdown");
                dropDownView.show();
            }
        } else {
            actionRequired.setVisibility(View.GONE);
            actionOk.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Restores touches first, so input is never left blocked. The tip opens only while the screen
     * is resumed and a permissions action exists. It scrolls back to the report page unless the
     * pager is mid-scroll. Top = action-bar height + action-required header height + the action's
     * offset in the drop-down; left is a landscape dimension or 20 dp.
     */
    private void launchFirstTipIfNecessary() {
        Log.d(TAG, "launchFirstTipIfNecessary()");
        setKeepScreenOn(true);
        DropDownView.ACTION_TYPE type = DropDownView.ACTION_TYPE.MISSING_PERMISSIONS;
        if (dropDownView.getActionView(type) != null && resumed.get()) {
            if (mainUiView != null && !mainUiView.isScrolling()) {
                mainUiView.snapToScreen(0);
            }
            RelativeLayout actionRequired = findViewById(R.id.rl_action_required);
            int top = getSupportActionBar().getHeight() + actionRequired.getHeight() + dropDownView.getActionViewOffset(type);
            FirstTipActivity.start(this, type,
                    isLandscape() ? Math.round(getResources().getDimension(R.dimen.main_ui_land_marginLeftRight))
                            : UiUtils.dpToPxSafe(this, 20.0F),
                    top, dropDownView.getActionViewHeight(type), dropDownView.getWidth());
        }
    }

    /**
     * Refreshes the screen, then finishes if a migration guide took over.
     */
    private void resumeForLogin() {
        Log.d(TAG, "resumeForLogin()");
        refreshMainUi();
        if (checkLicenseAndRedirect(this)) {
            finish();
            return;
        }
        ScanPrefs.init(getApplicationContext());
    }

    /**
     * Not cancellable. OK disables the threat-scan modules and closes the screen.
     */
    protected void showLicenseExpiredDialog() {
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.license_expired))
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        LicenseManager.disableThreatScanModules(TmmsSuiteComMainEntry.this);
                        dialog.dismiss();
                        finish();
                    }
                })
                .create()
                .show();
    }

    /**
     * Copies the result code and the optional error extras into the fields used in dialog text.
     * Only -3 maps to dialog 1106. Anything else returns -1, which onLicenseChanged treats as no
     * dialog.
     */
    protected int handleGetLicenseRobinError2(Intent intent) {
        int error_code = intent.getIntExtra("robin_result_code", 0);

        Intent errorIntent = (Intent) intent
                .getParcelableExtra("robin_extra_error_code");
        if (errorIntent != null) {
            robinErrorCode = errorIntent.getStringExtra("key.robin.error.code");
            robinErrorSubcode = errorIntent.getStringExtra("key.robin.error.subcode");
        }

        Log.d(TAG, "handleGetLicenseRobinError() - error code: " + error_code);

        if (error_code == -3) {
            return 1106;
        }

        Log.d(TAG, "handleGetLicenseRobinError() - No need to show error dialog");
        return -1;
    }

    /**
     * Maps the result code to a dialog: -5 gives 1021, -4 gives 1107, -3 gives 1106 after clearing
     * the stored auth token, -1 gives 1105, and any other gives 1104. It never returns -1, so its
     * caller always shows a dialog.
     */
    protected int handleRegistrationRobinError2(Intent intent) {
        smartPassAuthCode = intent.getIntExtra("robin_result_code", 0);
        Intent errorIntent = (Intent) intent.getParcelableExtra("robin_extra_error_code");
        if (errorIntent != null) {
            robinErrorCode = errorIntent.getStringExtra("key.robin.error.code");
            robinErrorSubcode = errorIntent.getStringExtra("key.robin.error.subcode");
        }

        Log.d(TAG, "handleRegistrationAuMarketError() - Auth error code: " + smartPassAuthCode);
        Log.d(TAG, "handleRegistrationAuMarketError() - Robin error code: " + robinErrorCode + "/" + robinErrorSubcode);

        int dialog;
        switch(smartPassAuthCode) {
            case -5:
                dialog = 1021;
                break;
            case -4:
                dialog = 1107;
                break;
            case -3:
                AuthTokenHelper.clearToken(this);
                dialog = 1106;
                break;
            case -1:
                dialog = 1105;
                break;
            default: {
                Log.d(TAG, "handleRegistrationRobinError() - default error handling");
                dialog = 1104;
                break;
            }
        }
        return dialog;
    }

    /**
     * Integer division drops the remainder: 999 gives "999", 1500 gives "1k", 12345 gives "12k".
     */
    private String formatCount(int count) {
        return (count >= 1000) ? (count / 1000) + "k" : Integer.toString(count);
    }

    /**
     * Shows the deferred dialog once, then clears the id. Called when the screen resumes and after
     * registration success.
     */
    void showPendingDialog() {
        if (pendingDialogId != 0) {
            showDialogNow(pendingDialogId);
            pendingDialogId = 0;
            Log.d(TAG, "show dialog which be shown in background");
        }
    }

    /**
     * A dialog shown while paused or finishing could fail or be lost, so the id is kept until
     * onResumeFragments.
     */
    private void showDialogOrDefer(int messageId) {
        if (resumed.get() && !isFinishing()) {
            showDialogNow(messageId);
        } else {
            pendingDialogId = messageId;
        }
    }

    /**
     * dismissDialog throws IllegalArgumentException for an id never shown through showDialog; that
     * case is ignored.
     */
    private void dismissLoadingDialog() {
        try {
            dismissDialog(1026);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Id 1103 first shows the free-trial report fragment, and is then passed to showDialog like
     * any other id.
     */
    private void showDialogNow(int dialog) {

        if (dialog == 1103) {
            showFreeTrialReport();
        }
        showDialog(dialog);
    }

    /**
     * Tries three guides in order and stops at the first that acts: the old-version guide, the
     * new-version guide, then an uninstall warning when another package is found. True means a
     * guide took over and the caller finishes. Always false under Robolectric, whose
     * Build.FINGERPRINT is "robolectric".
     */
    private boolean checkLicenseAndRedirect(Context context) {
        if ("robolectric".equals(Build.FINGERPRINT)) {
            return false;
        }

        ScanPrefs.init(context);
        boolean handled = VbMigrationHelper.showGuideForOldVb(context);
        if (!handled) {
            handled = VbMigrationHelper.showGuideForNewVb(context);
        }
        if (!handled) {
            String tmmsPackageVersion = VbMigrationHelper.findTmmsPackage(context);
            if (tmmsPackageVersion != null) {
                VbMigrationHelper.showConfirmUninstallWarning(context);
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Cancels the wait-dialog timer, so a result that has already arrived is not followed by
     * dialog 1026. Nulling the handler lets a later check arm the timer again.
     */
    private void unregisterReceiverAndCancelRetry() {
        if (tipHandler != null) {
            tipHandler.removeCallbacks(showWaitDialogRunnable);
            tipHandler = null;
        }
    }

    /**
     * Delivered on the main thread. The first branch catches all four free-trial actions whenever
     * a license record exists or the service is the free-trial type, and isLicenseActive also
     * returns true; the later free-trial branches only see the other cases. Branches that set
     * feedbackType fall through to showDialogOrDefer, the rest return, and unknown actions are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLicenseChanged(IntentHolder intentHolder) {
        Intent intent = intentHolder.getIntent();
        String action = intent.getAction();
        Log.d(TAG, "Received event action: " + action);
        if ("cancel_warning".equals(action)) {
            finish();
            return;
        }

        int feedbackType;
        boolean isFreeTrialEvent = "com.pelsavio.tmmssuite.FreeTrialRegistrationRequest.erro".equals(action)
                || "com.pelsavio.tmmssuite.FreeTrialRegistrationRequest.succ".equals(action)
                || "com.pelsavio.tmmssuite.GetLicenseFreeTrialRequest.succ".equals(action)
                || "com.pelsavio.tmmssuite.GetLicenseFreeTrialRequest.erro".equals(action);
        if (isFreeTrialEvent
                && (LicenseManager.hasLicenseRecord(this)
                || LicenseManager.getServices(this) == LicenseAdapter4KDDI.KDDIServices.FREE_TRIAL)
                && LicenseManager.isLicenseActive(this)) {
            Log.d(TAG, "onReceive() - No Smart Pass license or Free Trial has been expired");
            Bundle b = intent.getExtras();
            if (b != null) {
                final JobResult result = (JobResult) b.get("job_result");
                Log.e(TAG, "Got error" + ((Integer) result.result).intValue() + ", license expired");
            }

            unregisterReceiverAndCancelRetry();
            dismissLoadingDialog();
            refreshMainUi();
            refreshNotifications();
            dismissProgressDialog();
            // For the free-trial service type, report 1103 is queued instead of dialog 1008.
            if (LicenseManager.getServices(this).equals(LicenseAdapter4KDDI.KDDIServices.FREE_TRIAL)) {
                showDialogOrDefer(1103);
                return;
            }
            feedbackType = 1008;
        } else if ("com.pelsavio.tmmssuite.FreeTrialRegistrationRequest.succ".equals(action)) {
            Log.d(TAG, "onReceive() - Free Trial registration succeeded");
            unregisterReceiverAndCancelRetry();
            dismissLoadingDialog();
            // Success order: stop the timer and dialogs, set up boot tasks, refresh through
            // resumeForLogin, then queue report 1103 and send usage info.
            scheduleBootTasks();
            dismissProgressDialog();
            resumeForLogin();
            refreshNotifications();
            showDialogOrDefer(1103);
            sendAppUsagesAfterAuth();
            return;
        } else if ("com.pelsavio.tmmssuite.FreeTrialRegistrationRequest.erro".equals(action)) {
            Log.d(TAG, "onReceive() - Registration Free Trial failed");
            refreshMainUi();
            refreshNotifications();
            handleOmegaError(intent);
            dismissProgressDialog();
            return;
        } else if ("com.pelsavio.tmmssuite.GetLicenseFreeTrialRequest.succ".equals(action)
                || "com.pelsavio.tmmssuite.GetLicenseFreeTrialRequest.erro".equals(action)) {
            Log.d(TAG, "onReceive() - get License Free Trial done");
            refreshMainUi();
            refreshNotifications();
            dismissProgressDialog();
            showDialogOrDefer(1103);
            return;
        } else if ("com.pelsavio.tmmssuite.GetLicenseRobin.succ".equals(action)) {
            Log.d(TAG, "onReceive() - get License Robin Request success");
            unregisterReceiverAndCancelRetry();
            dismissLoadingDialog();
            refreshMainUi();
            refreshNotifications();
            // If the tutorial has not run yet, it starts once a license arrives.
            if (ScanPrefs.isFirstUse()) {
                Log.d(TAG, "show tip now after getting license");
                tryShowTip();
            }
            return;
        } else if ("com.pelsavio.tmmssuite.GetLicenseRobin.erro".equals(action)) {
            Log.d(TAG, "onReceive() - get License Robin Request error");
            unregisterReceiverAndCancelRetry();
            dismissLoadingDialog();
            refreshMainUi();
            refreshNotifications();
            feedbackType = handleGetLicenseRobinError2(intent);
            if (feedbackType == -1) {
                return;
            }
        } else if ("com.pelsavio.tmmssuite.GetLicenseRobin.fail".equals(action)) {
            Log.d(TAG, "onReceive() - get License Robin Request fail");
            unregisterReceiverAndCancelRetry();
            dismissLoadingDialog();
            refreshMainUi();
            refreshNotifications();
            return;
        } else if ("com.pelsavio.tmmssuite.RegistrationRobin.succ".equals(action)) {
            Log.d(TAG, "onReceive() - Registration Au Market Request success");
            unregisterReceiverAndCancelRetry();
            dismissLoadingDialog();
            // During first use, touches are blocked here; launchFirstTipIfNecessary or onPause
            // restores them.
            if (ScanPrefs.isFirstUse()) {
                setKeepScreenOn(false);
            }
            scheduleBootTasks();
            dismissProgressDialog();
            showPendingDialog();
            sendAppUsagesAfterAuth();
            return;
        } else if ("com.pelsavio.tmmssuite.RegistrationRobin.erro".equals(action)) {
            Log.d(TAG, "onReceive() - Registration Au Market Request error");
            unregisterReceiverAndCancelRetry();
            dismissLoadingDialog();
            feedbackType = handleRegistrationRobinError2(intent);
            if (feedbackType == -1) {
                return;
            }
        } else {
            return;
        }

        showDialogOrDefer(feedbackType);
    }

    /**
     * Starts background services and the update alarm after registration succeeds, and resets the
     * license adapter for one service type. It then shows What's New if needed.
     */
    private void scheduleBootTasks() {
        TmmsBootReceiver.initService(getApplicationContext(), NetworkJobManager.getInstance(getApplicationContext()));
        TmmsBootReceiver.registerUpdateAlarm(getApplicationContext(), this.jobManager);

        if (LicenseManager.getServices(this) == LicenseAdapter4KDDI.KDDIServices.SMART_PASS) {
            LicenseManager.resetAdapter(getApplicationContext());
        }

        // Check What's New
        WhatsNewManager manager = new WhatsNewManager(this);
        manager.showWhatsNewIfNeeded();
    }

    /**
     * The free-trial report fragment's neutral button opens the log-collection prompt 1113.
     */
    @Override
    public void onNeutralClicked() {
        showDialog(1113);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.getBundle("android:savedDialogs") != null) {
            savedInstanceState.remove("android:savedDialogs");
        }
    }

    /**
     * showDialog calls this the first time an id is used and caches the result per id. Values
     * built into a message, such as error codes or the token, are those at first creation unless
     * removeDialog runs. The error string is "code/subcode", just "code" without a subcode, or
     * -1000 when no code exists; "A" and "B" give "A/B". Unknown ids return null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        String errorCode = robinErrorCode;
        if (TextUtils.isEmpty(errorCode)) {
            errorCode = String.valueOf(-1000);
        } else if (!TextUtils.isEmpty(robinErrorSubcode)) {
            errorCode += "/" + robinErrorSubcode;
        }

        switch (id) {
        case 1008:
            return new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.extend_license_title))
                    .setMessage(getString(R.string.kddi_extend_message, getString(R.string.smartpass_name)))
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, (dialog, which) -> finishOnExpiredOk(dialog, which))
                    .create();
        case 1018: {
            AlertDialog.Builder builder =  new AlertDialog.Builder(this);
            TextView myMsg = new TextView(this);
            // On API 29 (Q) and later a different text is used and a button to accessibility
            // settings is added. The HTML is parsed with FROM_HTML_MODE_LEGACY on API 24 and
            // later, and with the one-argument form before that.
            String alertString = getString(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? R.string.popup_accessibility_force_disabled_msg_above_10 :R.string.popup_accessibility_force_disabled_msg, getString(com.pelsavio.mars.marssdk.R.string.app_name));
            Spanned alertMessage = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Html.fromHtml(alertString, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(alertString);
            myMsg.setMovementMethod(LinkTouchMethod.getInstance());
            myMsg.setText(alertMessage);
            myMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_16));
            myMsg.setPadding(36, 24, 36, 40);

            builder.setTitle(getResources().getString(R.string.popup_accessibility_force_disabled_title))
            .setView(myMsg)
            .setCancelable(false)
            .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
             });

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                builder.setPositiveButton(R.string.popup_accessibility_force_disabled_goto_a11y_settings, new DialogInterface.OnClickListener() {
                    @Override
                     public void onClick(DialogInterface dialog, int id) {
                       PermissionHelper.openAccessibilitySettings(getApplicationContext());
                     }
                   });
            }
            return builder.create();
        }
        // Shown when the wait timer expires; OK closes the screen.
        case 1026:
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.kddi_invalid_service_title)
                    .setMessage(R.string.kddi_invalid_service_msg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                        }
                     })
                    .create();
        // Retry starts registration again, cancel closes the screen, and the neutral button leads
        // to the log prompt.
        case 1102:
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.kddi_free_trial_error_title)
                    .setMessage(getString(R.string.kddi_free_trial_error_msg, freeTrialErrorCode))
                    .setCancelable(false)
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            startRegistration();
                            dialog.dismiss();
                        }
                     })
                     .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                        }
                     })
                     .setNeutralButton(R.string.option_collect_auth_log_button,
                             (dialog, which) -> showLogPromptOnFreeTrialError(dialog, which))
                     .create();
        case 1021:
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.extend_license_title)
                    .setMessage(getString(R.string.kddi_invalid_network_msg, getString(R.string.smartpass_name)))
                    .setCancelable(false)
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        startRegistration();
                        dialog.dismiss();
                    }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                    }
                    })
                    .create();
        case 1022:
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.kddi_invalid_service_title)
                    .setMessage(getString(R.string.kddi_invalid_service_msg) + "(" + freeTrialErrorCode + ")")
                    .setCancelable(false)
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            startRegistration();
                            dialog.dismiss();
                        }
                     })
                     .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int id) {
                         dialog.dismiss();
                         finish();
                     }
                     })
                     .create();
        case 1104:
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.extend_license_title)
                    .setMessage(getString(R.string.kddi_extend_message_with_permanent_error, getString(R.string.smartpass_name), errorCode))
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, (dialog, which) -> finishOnRobinError(dialog, which))
                    .setNeutralButton(R.string.option_collect_auth_log_button,
                            (dialog, which) -> showLogPromptOnError(dialog, which))
                    .create();
        case 1105:
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.kddi_smart_pass_reg_error_title)
                    .setMessage(getString(R.string.kddi_smart_pass_reg_error_msg, errorCode))
                    .setCancelable(false)
                    .setPositiveButton(R.string.retry, (dialog, which) -> retryDeviceRegistration(dialog, which))
                    .setNegativeButton(R.string.cancel, (dialog, which) -> finishOnNegative(dialog, which))
                    .setNeutralButton(R.string.option_collect_auth_log_button,
                            (dialog, which) -> showLogPromptOnNeutral(dialog, which))
                    .create();
        // The error string set by handleRegistrationRobinError2 or handleGetLicenseRobinError2
        // appears in the message. OK sends the user to log in again.
        case 1106:
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.extend_license_title)
                    .setMessage(getString(R.string.kddi_extend_message_need_login, getString(R.string.smartpass_name), errorCode))
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, (dialog, which) -> openLoginOnRetry(dialog, which))
                    .setNeutralButton(R.string.option_collect_auth_log_button,
                            (dialog, which) -> showLogPromptOnLogin(dialog, which))
                    .create();
        case 1107: {
            TextView myMsg = new TextView(this);
            LinkifyUtil.setHtmlText(myMsg, getString(R.string.kddi_extend_message_maintenance, getString(R.string.smartpass_name), errorCode));
            myMsg.setMovementMethod(LinkTouchMethod.getInstance());
            myMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_16));
            myMsg.setPadding(36, 24, 36, 40);

            return new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.extend_license_title))
                    .setView(myMsg)
            .setCancelable(false)
            .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    finish();
                }
             })
             .create();
        }
        case 1113:
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.start_collect_log)
                    .setMessage(R.string.start_report_auth_log_confirm)
                    .setCancelable(false)
                    .setPositiveButton(R.string.start_collect_auth_log_button,
                            (dialog, which) -> startLogCollection(dialog, which))
                    .setNegativeButton(R.string.cancel, (dialog, which) -> finishOnCancelLog(dialog, which))
                    .create();
        // Kept in activeDialog so logCollectorHandler can dismiss it when the result arrives.
        // Cancel stops the collection and closes the screen.
        case 1114: {
            View layout = getLayoutInflater().inflate(R.layout.send_log_dialog, null);
            activeDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.collecting_auth_log)
                    .setView(layout)
                    .setCancelable(false)
                    .setNegativeButton(R.string.cancel, (dialog, which) -> stopLogCollection(dialog, which))
                    .create();
            return activeDialog;
        }
        // Shows the token stored by logCollectorHandler; OK closes the screen.
        case 1115:
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.finish_collect_auth_log)
                    .setMessage(getString(R.string.show_auth_log_token, authLogToken))
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, (dialog, which) -> finishOnTokenOk(dialog, which))
                    .create();
        case 1116:
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.collect_auth_log_error)
                    .setMessage(R.string.collect_auth_log_error_desc)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, (dialog, which) -> finishOnErrorOk(dialog, which))
                    .create();
        case 1117:
                return new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.extend_license_title))
                        .setMessage(getString(R.string.kddi_extend_message_with_error, getString(R.string.smartpass_name), errorCode))
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, (dialog, which) -> finishOnKeepError(dialog, which))
                        .setNeutralButton(R.string.option_collect_auth_log_button,
                                (dialog, which) -> showLogPromptOnRobinError(dialog, which))
                        .create();
        default:
            return null;
        }
    }

    void registerEventBus() {
        EventBus.getDefault().register(this);
    }

    /**
     * Without a login, it opens Login and finishes before anything else. It clears stopped so the
     * runnables run again. If the scan thread is alive but not scanning while the stored manual
     * status is "Running", the scanning screen comes forward. The rebuild order lets each later
     * step read state set by an earlier one.
     */
    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        if (!LicensePreferences.getInstance(this).isLoggedIn()) {
            startActivity(new Intent(this, Login.class));
            finish();

            return;
        }
        this.stopped = false;

        SharedPreferences mPref = getSharedPreferences("SCAN_AU_SHARED", Context.MODE_PRIVATE);
        String Scan_status = mPref.getString("KEY_MANUAL_SCAN_STATUS", "N/A");

        Log.d(TAG, "Manual Scan_status is "+Scan_status);
        // ScanThread.getInstance can be null when no scan thread exists, so it is checked before
        // use.
        if (ScanThread.getInstance() != null) {
            if (ScanThread.getInstance().isAlive()
                    && !ScanThread.isScanning()
                    && Scan_status.equals("Running")
                    ) {
                Intent intent = new Intent(this, ScanningActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        }

        setupDropDownActions();
        setReportView();
        updateFeatureStatuses();
        initButtons();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        // Returns true when a permission upgrade was applied on this run; only logged.
        if (PermissionHelper.migrateToFineLocation(this)) {
            Log.d(TAG, "Version up case: Switched location permission to FINE LOCATION");
        }
        refreshBadge();
        // Checked on every resume, so a guide that appears later still takes over the screen.
        if (checkLicenseAndRedirect(this)) {
            finish();
            return;
        }

        // After 2 s, shows accessibility dialog 1018 if isWtpPromptDue says so and the screen is
        // still open.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isWtpPromptDue() && !isFinishing()) {
                    showDialog(1018);
                }
            }
        }, 2000L);

        // What's New is skipped only when the TrackedLauncher.triggerKey extra equals 15.
        BaseBundle extrasToCheck = getIntent().getExtras();
        if (extrasToCheck == null ||
                extrasToCheck.getInt(TrackedLauncher.triggerKey) != 15) {
            WhatsNewManager manager = new WhatsNewManager(this);
            manager.showWhatsNewIfNeeded();
        }

        String title = getIntent().getStringExtra(FCM_EXTRA_KEY_TITLE);
        String msg = getIntent().getStringExtra(FCM_EXTRA_KEY_TEXT);
        Intent fcmIntent = null;
        // Title and text extras on the launch intent take priority over a pending push intent
        // unless fcmDialogShown is already true. Either way, the result opens TmmsPushMsgActivity
        // in a new task.
        if (title != null && msg != null && !fcmDialogShown) {
            Log.d(TAG, "Load FCM dialog from FCM notification");
            fcmIntent = PushIntents.copyDialogExtras(getIntent(), new Intent());
        } else {
            fcmIntent = PushIntents.takePendingIntent();
        }

        if (fcmIntent != null) {
            Log.d(TAG, "Show FCM dialog");
            fcmIntent.setClass(this, TmmsPushMsgActivity.class);
            fcmIntent.setAction("com.pelsavio.tmms.action.open.dialog");
            fcmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(fcmIntent);
        }
    }

    /**
     * Replaces the stored intent, so onResume and setupDropDownActions read the new extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent");
        this.setIntent(intent);
    }

    /**
     * Fragment transactions are allowed once fragments have resumed, so deferred dialogs,
     * including the 1103 fragment, are shown here.
     */
    @Override
    public void onResumeFragments() {
        Log.d(TAG, "onResumeFragments");
        super.onResumeFragments();
        resumed.set(true);
        showPendingDialog();

        if (jobManager.isLicenseReady()) {
            resumeForLogin();
        }
    }

    /**
     * Keys match those read back at the end of onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("is_show_action", showAction);
        outState.putInt("ft_last_error_code", freeTrialErrorCode);
        outState.putInt("smartpass_last_auth_code", smartPassAuthCode);
        outState.putString("smartpass_last_error_code_string", robinErrorCode);
        outState.putString("smartpass_last_error_message", robinErrorSubcode);
    }

    /**
     * Stops the card rotation and hides the cards; the tutorial runnables and the log callback
     * also read stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        stopped = true;

        if (reportView != null && refreshRunnable != null) {
            hideReportView();
            refreshHandler.removeCallbacks(refreshRunnable);
        }
    }

    /**
     * Unregisters from EventBus, which initServices registered, and dismisses any spinner so no
     * dialog outlives the activity.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();

        unregisterEventBus();
        dismissProgressDialog();

        UserPropertyBuilder.trackUserProperties(this);
    }

    /**
     * Only features that got a card have a slot. For each one, the card is greyed out when
     * FeatureController reports the feature disabled.
     */
    private void updateFeatureStatuses() {

        if (reportPositions.containsKey(FeatureController.Feature.THREAT_SCAN)) {
            if (!FeatureController.isFeatureEnabled(getApplicationContext(), FeatureController.Feature.THREAT_SCAN)) {
                Log.d(TAG, "threat disabled");
                setReportItemStatus(reportPositions.get(FeatureController.Feature.THREAT_SCAN), true);
            } else {
                setReportItemStatus(reportPositions.get(FeatureController.Feature.THREAT_SCAN), false);
            }
        }

        if (reportPositions.containsKey(FeatureController.Feature.PRIVACY_SCAN)) {
            if (!FeatureController.isFeatureEnabled(getApplicationContext(), FeatureController.Feature.PRIVACY_SCAN)) {
                Log.d(TAG, "PRIVACY_SCAN disabled");
                setReportItemStatus(reportPositions.get(FeatureController.Feature.PRIVACY_SCAN), true);
            } else {
                setReportItemStatus(reportPositions.get(FeatureController.Feature.PRIVACY_SCAN), false);
            }
        }

        if (reportPositions.containsKey(FeatureController.Feature.SURF_SECURITY)) {
            if (!FeatureController.isFeatureEnabled(getApplicationContext(), FeatureController.Feature.SURF_SECURITY)) {
                Log.d(TAG, "SURF_SECURITY disabled");
                setReportItemStatus(reportPositions.get(FeatureController.Feature.SURF_SECURITY), true);
            } else {
                setReportItemStatus(reportPositions.get(FeatureController.Feature.SURF_SECURITY), false);
            }
        }

        if (reportPositions.containsKey(FeatureController.Feature.PAY_GUARD)) {
            if (!FeatureController.isFeatureEnabled(getApplicationContext(), FeatureController.Feature.PAY_GUARD)) {
                Log.d(TAG, "PAY_GUARD disabled");
                setReportItemStatus(reportPositions.get(FeatureController.Feature.PAY_GUARD), true);
            } else {
                setReportItemStatus(reportPositions.get(FeatureController.Feature.PAY_GUARD), false);
            }
        }

    }

    /**
     * True only when isLicenseActive returns false, the accessibility service is off, safe surfing
     * or parental control is on, and WTPService reports the service enabled.
     */
    private boolean isWtpPromptDue() {
        boolean wtpPromptEnable = ParentalControlPrefs.getInstance().getBoolean(ParentalControlPrefs.wrsStatus) || ParentalControlPrefs.getInstance().getBoolean(ParentalControlPrefs.pcStatus);
        boolean wtpApprovedByVpn = PermissionHelper.isAccessibilityServiceEnabled();
        return !LicenseManager.isLicenseActive(this) && !wtpApprovedByVpn && wtpPromptEnable && WTPService.isServiceEnabledWithLog(this);
    }

    /**
     * Unlike hideReportView, this drops the maps and removes the card views from all four slots,
     * so setReportView must run again before anything shows.
     */
    private void clearReportView() {
        Log.d(TAG, "clearReportView");

        reportPosition = 0;
        reportViews.clear();
        reportIndexes.clear();
        reportPositions.clear();

        ((FrameLayout) reportView.findViewById(R.id.ll_report1)).removeAllViews();
        ((FrameLayout) reportView.findViewById(R.id.ll_report2)).removeAllViews();
        ((FrameLayout) reportView.findViewById(R.id.ll_report3)).removeAllViews();
        ((FrameLayout) reportView.findViewById(R.id.ll_report4)).removeAllViews();
    }

    /**
     * Opens the conflict screen by class name, in a new task kept out of recents. Action 8 passes
     * type 2.
     */
    private void showAuConflict(int type) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.setClassName(getPackageName(), "com.pelsavio.tmmssuite.antimalware.scan.ConflictDialog");
        intent.putExtra("Au_Scan_Conflict_Type",type);
        startActivity(intent);
    }

    /**
     * Sends the base usage info only when isLicenseActive returns false.
     */
    private void sendAppUsagesAfterAuth() {
        // After authentication, send base app usage info
        if (!LicenseManager.isLicenseActive(this)) {
            Log.d(TAG, "Send base app usages info after authentication");
            SendAppUsagesWork.sendBaseInfo(this);
        }
    }
}
