package com.pelsavio.tmmssuite.service;

import android.content.Context;
import android.text.TextUtils;

import com.pelsavio.tmmssuite.license.LicenseAdapter4KDDI;

/**
 * The licence, EULA and schedule values kept on the device. It is the same store as
 * {@link AppPreferences} (the private "NETWORK_PREF" file, one instance per process); the members
 * here are those the licence callers read under their own names.
 */
public class LicensePreferences extends AppPreferences {

    protected LicensePreferences(Context context) {
        super(context);
    }

    /**
     * The one store of the process, built from the first caller's context.
     */
    public synchronized static LicensePreferences getInstance(Context ctx) {
        return (LicensePreferences) AppPreferences.getInstance(ctx);
    }

    /**
     * Drops the licence state kept on the device: the authorized service, the trial dates and
     * records, the auth values and the registration flag.
     */
    public synchronized void clearLicense() {
        prefs.edit()
                .putString("AUTHORIZED_KDDI_SERVICE", LicenseAdapter4KDDI.KDDIServices.NONE.name())
                .remove("LICENSE_SERIAL")
                .remove("LICENSE_ACTIVATION_KEY")
                .remove("FT_ACTIVATION_DATE")
                .remove("FT_EXPIRY_DATE")
                .remove("FT_RECORD_EXPIRED")
                .putString("AUTH_KEY", "")
                .putString("HASHED_ACCOUNT_ID", "")
                .putBoolean("FinishRegister", false)
                .commit();
    }

    /**
     * The serial and activation key of the licence snapshot, as the adapter stored them.
     */
    public synchronized String getLicenseSerial() {
        return prefs.getString("LICENSE_SERIAL", null);
    }

    public synchronized String getLicenseActivationKey() {
        return prefs.getString("LICENSE_ACTIVATION_KEY", null);
    }

    public synchronized void setLicenseValues(String serialNumber, String activationKey) {
        prefs.edit().putString("LICENSE_SERIAL", serialNumber)
                .putString("LICENSE_ACTIVATION_KEY", activationKey)
                .commit();
    }

    /**
     * The account saved by NetworkJobManager.saveAccount.
     */
    public synchronized String getAccount() {
        return prefs.getString("UID", "");
    }

    public synchronized long getEulaNotificationTime() {
        return getShowNotificationForEulaTime();
    }

    public synchronized void setEulaNotificationTime(long time) {
        setShowNotificationForEulaTime(time);
    }

    public synchronized boolean hasNewEula() {
        return isRequireNewEula();
    }

    /**
     * A version that needs the EULA agreed again clears the accepted flag and records that the new
     * EULA is required.
     */
    public synchronized void setRequireEulaAgreement(boolean require) {
        if (require) {
            setEulaAccepted(false);
            setRequireNewEula(true);
        }
    }

    public synchronized long getNextEcTime() {
        return getAuspassNextScheduleEcTime();
    }

    public synchronized long getNextAuCheckTime() {
        return getNextScheduleAuCheckTime();
    }

    public synchronized long getNextAuAvailableTime() {
        return getNextScheduleAuAvailableTime();
    }

    public synchronized long getLastEcTime() {
        return getAuspassLatestEcTimeFromMainUi();
    }

    public synchronized void setLastEcTime(long time) {
        setAuspassLatestEcTimeFromMainUi(time);
    }

    public synchronized long getLastEcSuccessTime() {
        return getAuspassLatestEcSuccessTimeFromMainUi();
    }

    public synchronized void setLicenseTransition(boolean transition) {
        setLicenseTransitionFromAuspToAuid(transition);
    }

    public synchronized boolean isMigrationPending() {
        return isTmmsRestartProcess();
    }

    public synchronized void setMigrationPending(boolean pending) {
        setTmmsRestartProcess(pending);
    }

    public synchronized void setActivated(boolean activated) {
        prefs.edit().putBoolean("ACTIVATED", activated).commit();
    }

    public synchronized void setSmartPassActivated(boolean activated) {
        setAuspassActivatedBefore(activated);
    }

    public synchronized void markFreeTrialExpired() {
        markFreeTrialRecordExpired();
    }

    /**
     * Set while the application initialises its components.
     */
    public synchronized void setStartupFlag(boolean starting) {
        prefs.edit().putBoolean("STARTUP_FLAG", starting).commit();
    }

    /**
     * First use is reset when an earlier start stopped before it cleared the startup flag.
     */
    public synchronized boolean shouldResetFirstUse() {
        return prefs.getBoolean("STARTUP_FLAG", false);
    }

    /**
     * The id token the au ID login client keeps; empty once logged out.
     */
    public synchronized String getLoginIdToken() {
        return prefs.getString("LOLA_ID_TOKEN", "");
    }

    public synchronized void setLoginIdToken(String idToken) {
        prefs.edit().putString("LOLA_ID_TOKEN", idToken == null ? "" : idToken).commit();
    }

    public synchronized boolean isLoggedIn() {
        return !TextUtils.isEmpty(getLoginIdToken());
    }

    public synchronized String getTestWifiSimulatorState() {
        return getBetaWifiSimulatorState();
    }

    public synchronized void setTestWifiSimulatorState(String state) {
        setBetaWifiSimulatorState(state);
    }

    /**
     * Debug switch: a missing wireless name is shown as the default connection name.
     */
    public synchronized boolean useDefaultConnectionName() {
        return prefs.getBoolean("test.beta.wifi.default.connection.name", true);
    }
}
