/*
 * Runs app startup work for each enqueued intent on the worker thread of a `JobIntentService`. The
 * action "com.tmms.FetchRemoteConfigCommand" only fetches remote config. Any other intent sets up
 * constraints, cleans old history, fetches config, runs first-launch tasks, checks the license and
 * initializes app state. Flags `initialized` and `firstLaunch` in the dispatcher's data make the
 * one-time steps run once. `onStopCurrentWork` asks to reschedule while `initialized` is still
 * false.
 */
package com.pelsavio.tmmssuite.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.pelsavio.frc.RemoteConfigMgr;
import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.hybridpatternsupport.antimalware.scan.ScanAgent;
import com.pelsavio.tmmssuite.license.LicenseManager;

import actions.ActionRunner;
import app.analytics.UserPropertyBuilder;
import app.billing.BillingSecurityManager;
import org.greenrobot.eventbus.EventBus;
import constraints.GlobalConstraints;
import scan.task.MarsEngineManager;
import action2.StabilityMarker;
import freetrial.FreeTrialEvent;
import freetrial.FreeTrialUtil;
import app.notification.ScanNotifier;
import app.pattern.PatternUpdateSettings;
import app.prefs2.ScanPrefs;
import app.realtime.FullScanLauncher;
import app.realtime.RealtimeScanner;
import app.realtime.ScanThread;
import resources.PrefKeys;
import update.UpdateManager;
import app.util2.LogTag;
import app.util2.OldHistoryCleaner;

/**
 * Background job that runs app startup work. Every intent goes through handleCommand on a worker
 * thread.
 */
public class TmmsSuiteService extends JobIntentService {
    private static final String logTag;
    static {
        logTag = LogTag.buildTag(TmmsSuiteService.class);
    }

    private void initialize() {
        initAppState();
    }

    // When initialized, if scan status is Running, we will change it to be "Quit".
    private void resetManualScanStatus() {
        // A missing key reads as "N/A", so the equals check below never sees null. commit writes
        // synchronously, which is acceptable on the worker thread.
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("SCAN_AU_SHARED", Activity.MODE_PRIVATE);
        String scan_status = sharedPreferences.getString("KEY_MANUAL_SCAN_STATUS", "N/A");
        Log.d(logTag, "Manual Scan_status is "+ scan_status);
        if (scan_status.equals("Running")) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            sharedPreferencesEditor.putString("KEY_MANUAL_SCAN_STATUS", "Quit");
            sharedPreferencesEditor.commit();
        }
    }

    private void initAppState() {
        final ActionRunner dispatcher = BaseApplication.getInstance().getDispatcher();
        // The flag is set only after engine setup, so if the InstantiationError is rethrown,
        // initialized stays false and a stopped job is rescheduled.
        if (!dispatcher.getData(PrefKeys.initialized)) {
            BaseApplication.getInstance().getDispatcher().perform(new PatternUpdateSettings());

            try {
                long start = System.currentTimeMillis();
                ScanAgent.initMxSdk(new RealtimeScanner.ScanResultListener(getApplicationContext()));
                long time = System.currentTimeMillis() - start;
                Log.i(logTag, "initScanEngine() Time elapsed "+time+" ms");
            } catch (InstantiationError ie) {
                // We shall throw the error to make app crashed
                // MarsEngineManager setup engine failed. Thus, we cannot
                // continue.
                if (MarsEngineManager.isEngineFailed()) {
                    // When the engine is not marked failed, the error is dropped and
                    // initialization carries on.
                    throw ie;
                }
            }

            // check if there is an on-going scanning
            Thread scanThread = ScanThread.getInstance();
            // A live scan thread keeps its notifications and its "Running" status; they are reset
            // only when no scan is running.
            if (scanThread != null && scanThread.isAlive()) {
                Log.d(logTag, "Scan is ongoing");
            } else {
                ScanNotifier.clearNotifications(this); // remove leftover notifications
                resetManualScanStatus();
            }

            // mark it as initialized
            dispatcher.putData(PrefKeys.initialized, true);

            EventBus.getDefault().post(new StabilityMarker());
        }

        // Runs on every call while the license is inactive, not only the first. The force-scan
        // flag is cleared in both branches, so the full scan starts at most once per flag set. It
        // starts only if a pattern update has happened.
        if (!LicenseManager.isLicenseActive(this)) {
            AppPreferences appPreferences = AppPreferences.getInstance(this);
            if (!ScanPrefs.isPatternNeverUpdated() && appPreferences.isDoForceScanAfterNewEula()) {
                Log.i(logTag, "Start Auto Scan after Version Upgrade to 3.6.0.");
                appPreferences.setDoForceScanAfterNewEula(false);
                FullScanLauncher.runFullScan(getApplicationContext());
            } else {
                appPreferences.setDoForceScanAfterNewEula(false);
            }
            UpdateManager.startUpdateIfNeverUpdated(this);
        }
    }

    private boolean postStartupEvent() {
        // post a startup action
        final ActionRunner dispatcher = BaseApplication.getInstance().getDispatcher();
        // Returns the dispatcher's result; runFirstLaunchTasks ignores it.
        return dispatcher.perform(new FreeTrialEvent());
    }

    private void handleCommand(Intent intent) {
        String action = intent.getAction();
        // TextUtils.isEmpty covers a null action, which then takes the full startup path.
        if (!TextUtils.isEmpty(action) && action.equals("com.tmms.FetchRemoteConfigCommand")) {
            Log.d(logTag, "Fetch remote config command");
            fetchRemoteConfig();
            return;
        } else {
            // On this path remote config is fetched once, before first-launch tasks, the license
            // check and initialize.
            GlobalConstraints.init(getApplicationContext());
            OldHistoryCleaner.deleteOldHistory(this);
            fetchRemoteConfig();
            runFirstLaunchTasks(); // includes postStartupEvent() and FreeTrialUtil.initFreeTrial()
            checkLicenseState();
            initialize(); // initialize all needed info
            // -1 means the extra is absent; user properties are tracked only then.
            int antiSpamCommandType = intent.getIntExtra("AntiSpamCommand", -1);
            if(antiSpamCommandType == -1) {
                UserPropertyBuilder.trackUserProperties(this);
            }
            Log.d(logTag, "handleCommand() - "+ String.format("%d", antiSpamCommandType));
        }
    }

    private void checkLicenseState() {
        BillingSecurityManager billingManager= BillingSecurityManager.getInstance(getApplicationContext());

        // With an active license the billing manager is left unchanged and not stored.
        if(!LicenseManager.isLicenseActive(getApplicationContext())) {
            billingManager.setEnabled(true);
            BaseApplication.getInstance().getDispatcher().putData(PrefKeys.billingManager, billingManager);
        }
    }
    private void fetchRemoteConfig() {
        RemoteConfigMgr remoteCfgMgr = RemoteConfigMgr.getInstance();

        // prepare must precede fetch on the shared manager.
        remoteCfgMgr.prepare();
        remoteCfgMgr.fetch();
    }

    public static void enqueueJob(Context context, Intent intent) {
        Log.d(logTag, "startJob");
        // enqueueWork needs the same job ID on every call for this service class.
        JobIntentService.enqueueWork(context, TmmsSuiteService.class, 10002, intent);
    }

    private void runFirstLaunchTasks() {
        ActionRunner dispatcher = BaseApplication.getInstance().getDispatcher();
        // The flag is stored before the tasks run, so a throw in postStartupEvent or initFreeTrial
        // does not make them run again on a later intent.
        if (dispatcher.getData(PrefKeys.firstLaunch)) {
            return;
        }
        dispatcher.putData(PrefKeys.firstLaunch, true);
        // run the following action(s) after the first time installation of the app
        postStartupEvent();

        FreeTrialUtil.initFreeTrial();
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Log.d(logTag, "onHandleWork");
        handleCommand(intent);
    }

    @Override
    public boolean onStopCurrentWork() {
        BaseApplication app = BaseApplication.getInstance();
        ActionRunner dispatcher = app.getDispatcher();
        // Returning false once initialized lets the stopped work be dropped instead of retried.
        boolean initialized = dispatcher.getData(PrefKeys.initialized);

        Log.e(logTag, "TmmsSuiteService job stopped, initialization status: "+initialized);
        // if app is not initialized yet, return true so that this work is rescheduled
        return !initialized;
    }
}
