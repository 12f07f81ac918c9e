/*
 * Handles the three results of a KDDI market license check and turns each into license state and
 * broadcasts. On success it switches the service to SMART_PASS, stores placeholder credentials,
 * marks registration finished and notifies every component registered for the success action. When
 * login is needed, it falls back to registering or fetching a free-trial license, or reports
 * free-trial success. On failure it logs, may clear the auth token, then fetches the free-trial
 * license or broadcasts an error. Every callback removes this account's job from JobStore.
 */
package com.pelsavio.tmmssuite.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.license.LicenseAdapter4KDDI;
import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.license.LolaManager;
import com.pelsavio.tmmssuite.tracker.FireBaseTracker;

import java.util.List;

import app.analytics.AppStateHolder;

/**
 * The context comes from BaseApplication at construction, not from the caller.
 */
public class RegistrationRobinHandler implements KDDIMarketLicenseManager.MarketLicenseCallback {
    public static final String TAG = "TMMS." + RegistrationRobinHandler.class.getSimpleName();
    private final Context context;
    private final String accountId;

    public RegistrationRobinHandler(String accountId) {
        this.context = BaseApplication.getInstance();
        this.accountId = accountId;
    }

    private void syncDeviceIdentity() {
        // Removes the job stored under this handler's account id.
        JobStore.getInstance(context).removeJob(accountId);
    }

    private String getDummyAccountId() {
        // Fixed placeholders that onSuccess stores as the account id and auth key for a SMART_PASS
        // registration.
        return "DUMMY_ACCOUNT_ID_FOR_SMART_PASS";
    }

    private String getDummyAuthKey() {
        return "DUMMY_AUTH_KEY_FOR_SMART_PASS";
    }

    private void sendRegistrationError(int errorCode, Intent extraErrorCode) {
        // setClass makes the broadcast explicit, so only RedirectBroadcastReceiver gets it. The
        // extra error Intent is attached as received and may be null.
        Intent errIntent = new Intent("com.pelsavio.tmmssuite.RegistrationRobin.erro");
        errIntent.setClass(context, RedirectBroadcastReceiver.class);
        errIntent.putExtra("robin_result_code", errorCode);
        errIntent.putExtra("robin_extra_error_code", extraErrorCode);
        errIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.sendBroadcast(errIntent);
    }

    private void broadcastFreeTrialSuccess() {
        // One explicit intent is sent per resolved component. An empty list sends nothing.
        List<ComponentName> components = IntentComponentResolver.getComponentsForAction("com.pelsavio.tmmssuite.GetLicenseFreeTrialRequest.succ");
        for (ComponentName component : components) {
            Intent intent = new Intent("com.pelsavio.tmmssuite.GetLicenseFreeTrialRequest.succ");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(component);
            context.sendBroadcast(intent);
        }
    }

    private void broadcastRegistrationSuccess() {
        List<ComponentName> components = IntentComponentResolver.getComponentsForAction("com.pelsavio.tmmssuite.RegistrationRobin.succ");
        for (ComponentName component : components) {
            Intent successIntent = new Intent("com.pelsavio.tmmssuite.RegistrationRobin.succ");
            successIntent.setComponent(component);
            successIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.sendBroadcast(successIntent);
        }
    }

    @Override
    public void onNeedLogin() {
        Log.i(TAG, "onECFailed() - User does not pay for KDDI Smart Pass, so try to register with Free Trial");
        syncDeviceIdentity();
        AppStateHolder.INSTANCE.reset();
        NetworkJobManager networkJobManager = NetworkJobManager.getInstance(context);
        // Free trial is pursued only with no license record and a service that is not an expired
        // FREE_TRIAL. For example, NONE with no record registers a new trial, and an unexpired
        // FREE_TRIAL with no record re-fetches its license. Any existing record goes to the else
        // branch.
        if (!LicenseManager.hasLicenseRecord(context) &&
                (LicenseManager.getServices(context) != LicenseAdapter4KDDI.KDDIServices.FREE_TRIAL || !LicenseManager.isLicenseExpired(context))) {

            if(LicenseManager.getServices(context) == LicenseAdapter4KDDI.KDDIServices.NONE) {
                networkJobManager.registerFreeTrial();
            } else {
                networkJobManager.getFreeTrialLicense();
            }
        } else {
            if (LicenseManager.getServices(context) == LicenseAdapter4KDDI.KDDIServices.FREE_TRIAL) {
                LicenseManager.setServices(context, LicenseAdapter4KDDI.KDDIServices.FREE_TRIAL);
            }
            broadcastFreeTrialSuccess();
        }
    }

    @Override
    public void onFailure(int errorCode, Intent extraErrorCode) {
        Log.d(TAG, "onECError(), errorCode = " + errorCode);
        syncDeviceIdentity();
        BaseApplication app = BaseApplication.getInstance();

        if(extraErrorCode != null) {
            // Firebase logging happens only when extra error details were supplied.
            FireBaseTracker.getInstance(app).logRobinAuthFailed(app, extraErrorCode, true);
        } else {
            Log.e(TAG, "No extra error info");
        }

        // An errorCode of -3 is handled as an ID token that cannot be refreshed, so the stored
        // auth token is cleared before the fallback below.
        if(errorCode == -3) {
            Log.i(TAG, "ID token cannot be refreshed, clear it ");
            LolaManager.clearAuthToken();
        }

        NetworkJobManager networkJobManager = NetworkJobManager.getInstance(app);

        // A FREE_TRIAL user is moved on to a free-trial license sync instead of receiving the
        // error broadcast.
        if (LicenseManager.getServices(app).equals(LicenseAdapter4KDDI.KDDIServices.FREE_TRIAL)) {
            Log.d(TAG, "onECError() - Give up smart pass license check and move to sync free trial license");
            networkJobManager.getFreeTrialLicense();
        } else {
            Log.d(TAG, "onECError() - Send Broadcast message for registration error");
            sendRegistrationError(errorCode, extraErrorCode);
        }
    }

    @Override
    public void onSuccess() {
        Log.d(TAG, "onECSuccess()");
        AppStateHolder.INSTANCE.reset();
        // This check has to run before setServices below switches the service to SMART_PASS. For a
        // free trial, the license serial holds the expiry time in epoch milliseconds, and
        // Long.valueOf throws NumberFormatException if it is not numeric.
        if(LicenseManager.getServices(context).equals(LicenseAdapter4KDDI.KDDIServices.FREE_TRIAL)) {
            long expiryDateMillis = Long.valueOf(LicenseManager.getLicenseSerial(context));
            FireBaseTracker.getInstance(context).logLicenseUpgrade(ECScheduler.formatTime(expiryDateMillis), LicenseManager.isLicenseExpired(context));
        }
        AppPreferences prefs = AppPreferences.getInstance(context);
        // The service switch and the three preference writes all commit before the success
        // broadcast. Receivers that read these preferences therefore see the new registration
        // state.
        LicenseManager.setServices(context, LicenseAdapter4KDDI.KDDIServices.SMART_PASS);
        prefs.setAuthKey(getDummyAuthKey());
        prefs.setHashedAccountId(getDummyAccountId());
        prefs.setFinishRegister(true);
        broadcastRegistrationSuccess();
        // The job is removed only after the success broadcast has gone out.
        syncDeviceIdentity();
    }
}
