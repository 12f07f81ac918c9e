/*
 * Keeps the app's persistent flags, times and identifiers in one private SharedPreferences store
 * named NETWORK_PREF, behind typed getters and setters for registration, EULA, license, schedule
 * EC, free-trial, monthly-report and test settings. Callers get one process-wide instance from
 * getInstance. Every public accessor is synchronized, so calls on that instance run one at a time.
 * Each value has its own string key and a default returned when it is absent. Setters using commit
 * write synchronously, and some return its success flag; those using apply write in the
 * background.
 */
package com.pelsavio.tmmssuite.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelsavio.tmmssuite.encrypt.AesCrypto;
import com.pelsavio.tmmssuite.license.LicenseAdapter4KDDI;
import com.pelsavio.tmmssuite.license.LicenseUtil;

import javax.crypto.BadPaddingException;

import app.util2.LogTag;

/**
 * The constructor is protected, so a subclass builds on the same NETWORK_PREF store that
 * getInstance opens.
 */
public class AppPreferences {
    private final static String TAG = LogTag.buildTag(AppPreferences.class);
    /**
     * Protected so subclasses can read and write the same keys directly.
     */
    protected SharedPreferences prefs = null;

    private static AppPreferences instance = null;
    private static Context appContext = null;

    protected AppPreferences(Context context) {
        // MODE_PRIVATE limits the file to this app. Any code that opens the name NETWORK_PREF sees
        // the same keys.
        prefs = context.getSharedPreferences("NETWORK_PREF",
                Context.MODE_PRIVATE);
    }

    /**
     * Only the first call builds the instance, and later calls ignore their context. The first
     * context passed is also kept in a static field for the life of the process. The instance is a
     * LicensePreferences, so both names give the same store.
     */
    public synchronized static AppPreferences getInstance(Context ctx) {
        if(instance == null) {
            instance = new LicensePreferences(ctx);
            appContext = ctx;
        }
        return instance;
    }

    @Nullable
    public synchronized String getStoredString() {
        // Returns null when the key is absent, unlike most getters here, which default to "" or
        // false.
        return prefs.getString(ServiceConstants.deviceIdKey, null);
    }

    public synchronized void setStoredString(String data) {
        // Written with apply, so the call returns before the value reaches disk.
        prefs.edit().putString(ServiceConstants.deviceIdKey, data)
                .apply();
    }

    public synchronized String getVersion() {
        return prefs.getString("VERSION", "");
    }

    public synchronized void setVersion(String version) {
        // commit blocks until the write finishes, so a read straight afterwards from another
        // process or store instance sees the new version.
        prefs.edit().putString("VERSION", version)
                .commit();
    }

    public synchronized String getAuthKey() {
        return prefs.getString("AUTH_KEY", "");
    }

    public synchronized void setAuthKey(String key) {
        prefs.edit().putString("AUTH_KEY", key).commit();
    }

    public synchronized void setLocale(String locale) {
        prefs.edit().putString("LOCALE", locale)
                .commit();
    }

    public synchronized void setUid(String uid) {
        prefs.edit().putString("UID", uid)
                .commit();
    }

    public synchronized LicenseAdapter4KDDI.KDDIServices getAuthorizedKddiService() {
        // The setter stores the enum's name(), so for example SMART_PASS is read back as
        // "SMART_PASS".
        String name = prefs.getString("AUTHORIZED_KDDI_SERVICE", "");
        Log.d(TAG, "Authorized by: " + name);
        // An empty or absent value maps to NONE. Any other text goes through valueOf, which throws
        // IllegalArgumentException if it names no KDDIServices constant.
        return name.equals("") ?
                LicenseAdapter4KDDI.KDDIServices.NONE :
                LicenseAdapter4KDDI.KDDIServices.valueOf(name);
    }

    public synchronized void setAuthorizedKddiService(LicenseAdapter4KDDI.KDDIServices service) {
        // service.name() throws NullPointerException for a null service, before anything is
        // written.
        Log.d(TAG, "Authorized by: " + service.name());
        prefs.edit().putString("AUTHORIZED_KDDI_SERVICE", service.name())
                .commit();
    }

    public synchronized String getDeviceUniqueId() {
        // Defaults to "N/A" rather than null or "" when no id was stored.
        return prefs.getString("DEVICE_UNIQUE_ID", "N/A");
    }

    public synchronized void setDeviceUniqueId(String uniqueId) {
        prefs.edit().putString("DEVICE_UNIQUE_ID", uniqueId).apply();
    }

    public synchronized void setModel(String model) {
        prefs.edit().putString("MODEL", model)
                .commit();
    }

    public synchronized boolean isEolKey() {
        return prefs.getBoolean("EOLKEY", false);
    }

    public synchronized void setEolKey(boolean active) {
        prefs.edit().putBoolean("EOLKEY", active).commit();
    }

    public synchronized boolean isDcnAccepted() {
        // Accepting the EULA also counts as DCN acceptance, so this returns true even when
        // DcnAccepted itself is false.
        return isEulaAccepted() || prefs.getBoolean("DcnAccepted", false);
    }

    public synchronized void setDcnAccepted(boolean active) {
        prefs.edit().putBoolean("DcnAccepted", active).commit();
    }

    public synchronized boolean isEulaAccepted() {
        return prefs.getBoolean("EulaAccepted", false);
    }

    public synchronized void setEulaAccepted(boolean active) {
        prefs.edit().putBoolean("EulaAccepted", active).commit();
    }

    public synchronized boolean isRequireNewEula() {
        return prefs.getBoolean("RequireNewEULA", false);
    }

    public synchronized void setRequireNewEula(boolean active) {
        prefs.edit().putBoolean("RequireNewEULA", active).commit();
    }

    public synchronized boolean isDoForceScanAfterNewEula() {
        return prefs.getBoolean("DoForceScanAfterNewEula", false);
    }

    public synchronized void setDoForceScanAfterNewEula(boolean active) {
        prefs.edit().putBoolean("DoForceScanAfterNewEula", active).commit();
    }

    public synchronized boolean isFinishRegister() {
        boolean isFinish = prefs.getBoolean("FinishRegister", false);
        return isFinish;
    }

    public synchronized void setFinishRegister(boolean finishRegister) {
        prefs.edit().putBoolean("FinishRegister", finishRegister).commit();
    }

    public synchronized boolean isEosKey() {
        return prefs.getBoolean("EOSKEY", false);
    }

    public synchronized void setEosKey(boolean active) {
        prefs.edit().putBoolean("EOSKEY", active).commit();
    }

    public synchronized void setGcmRegistrationId(String registrationId) {
        prefs.edit().putString("GCM_REGISTRATION_ID", registrationId)
                .commit();
    }

    public synchronized void setHashedAccountId(String accountId) {
        prefs.edit().putString("HASHED_ACCOUNT_ID", accountId)
                .commit();
    }

    public synchronized boolean isVirusblockMigrationCompleted() {
        return prefs.getBoolean("setting.virusblock.migration.completed", false);
    }

    public synchronized void markVirusblockMigrationCompleted() {
        prefs.edit().putBoolean("setting.virusblock.migration.completed", true).commit();
    }

    public synchronized boolean isMigrationReadCompleted() {
        return prefs.getBoolean("setting.migration.read.completed", false);
    }

    public synchronized void markMigrationReadCompleted() {
        prefs.edit().putBoolean("setting.migration.read.completed", true).commit();
    }

    public synchronized boolean isMigrationShowCompletionToast() {
        return prefs.getBoolean("setting.migration.show.completion.toast", false);
    }

    public synchronized void setMigrationShowCompletionToast(boolean toastShown) {
        prefs.edit().putBoolean("setting.migration.show.completion.toast", toastShown).commit();
    }

    public synchronized boolean isNotifiedAlready(LicenseUtil.Timing timing) {
        // The key is built from timing.toString() plus a suffix, so each Timing value has its own
        // flag. If a value's toString text changes, its earlier flag is no longer found.
        boolean isNotified = prefs.getBoolean(timing.toString() + "_NOTIFIED_ALREADY", false);
        return isNotified;
    }

    public synchronized void markNotifiedAlready(LicenseUtil.Timing timing) {
        // apply writes in the background. A read on this instance still sees true at once.
        prefs.edit().putBoolean(
                timing.toString() + "_NOTIFIED_ALREADY", true).apply();
    }

    public synchronized boolean isShownDialogAlready(LicenseUtil.Timing timing) {
        boolean isShownDialog = prefs.getBoolean(timing.toString() + "_SHOWN_DIALOG_ALREADY", false);
        return isShownDialog;
    }

    public synchronized void markShownDialogAlready(LicenseUtil.Timing timing) {
        prefs.edit().putBoolean(
                timing.toString() + "_SHOWN_DIALOG_ALREADY", true).apply();
    }

    public synchronized void setAuspassActivatedBefore(boolean activatedBefore) {
        prefs.edit().putBoolean("AUSPASS_ACTIVATED_BEFORE", activatedBefore).apply();
    }

    public synchronized boolean isAuspassActivatedBefore() {
        boolean activatedBefore = prefs.getBoolean("AUSPASS_ACTIVATED_BEFORE", false);
        return activatedBefore;
    }

    public synchronized void setLicenseTransitionFromAuspToAuid(boolean transition) {
        prefs.edit().putBoolean("LICENSE_TRANSITION_FROM_AUSP_TO_AUID", transition).apply();
    }

    public synchronized boolean isLicenseTransitionFromAuspToAuid() {
        boolean transition = prefs.getBoolean("LICENSE_TRANSITION_FROM_AUSP_TO_AUID", false);
        return transition;
    }

    public synchronized void setUserConfirmedLicenseTransition(boolean confirmed) {
        prefs.edit().putBoolean("USER_CONFIRMED_LICENSE_TRANSITION", confirmed).apply();
    }

    public synchronized boolean isUserConfirmedLicenseTransition() {
        boolean confirmed = prefs.getBoolean("USER_CONFIRMED_LICENSE_TRANSITION", false);
        return confirmed;
    }

    public synchronized boolean setNextScheduleAuCheckTime(long nNextTime) {
        // Returns commit's result: true only when the value was written to storage.
        return prefs.edit().putLong("NEXT_SCHEDULE_AU_CHECK_TIME", nNextTime).commit();
    }

    public synchronized long getNextScheduleAuCheckTime() {
        // 0 is returned when no time has been stored.
        long nNextTime = prefs.getLong("NEXT_SCHEDULE_AU_CHECK_TIME", 0);
        return nNextTime;
    }

    public synchronized boolean setShowNotificationForEulaTime(long nTime) {
        return prefs.edit().putLong("SHOW_NOTIFICATION_FOR_EULA_TIME", nTime).commit();
    }

    public synchronized long getShowNotificationForEulaTime() {
        long nTime = prefs.getLong("SHOW_NOTIFICATION_FOR_EULA_TIME", 0);
        return nTime;
    }

    public synchronized boolean setNextScheduleAuAvailableTime(long nNextTime) {
        return prefs.edit().putLong("NEXT_SCHEDULE_AU_AVAILABLE_TIME", nNextTime).commit();
    }

    public synchronized long getNextScheduleAuAvailableTime() {
        long nNextTime = prefs.getLong("NEXT_SCHEDULE_AU_AVAILABLE_TIME", 0);
        return nNextTime;
    }

    public synchronized boolean setAuspassNextScheduleEcTime(long nextEcTime) {
        return prefs.edit().putLong("AUSPASS_NEXT_SCHEDULE_EC_TIME", nextEcTime).commit();
    }

    public synchronized long getAuspassNextScheduleEcTime() {
        return prefs.getLong("AUSPASS_NEXT_SCHEDULE_EC_TIME", 0);
    }

    public synchronized boolean setAuspassLastScheduleEcTime(long nextEcTime) {
        return prefs.edit().putLong("AUSPASS_LAST_SCHEDULE_EC_TIME", nextEcTime).commit();
    }

    public synchronized long getAuspassLastScheduleEcTime() {
        // Defaults to -1 rather than 0, so "never recorded" is told apart from a stored time of 0.
        return prefs.getLong("AUSPASS_LAST_SCHEDULE_EC_TIME", -1);
    }

    public synchronized boolean setAuspassScheduleEcRunning(boolean isRunning) {
        return prefs.edit().putBoolean("AUSPASS_SCHEDULE_EC_RUNNING", isRunning).commit();
    }

    public synchronized boolean isAuspassScheduleEcRunning() {
        return prefs.getBoolean("AUSPASS_SCHEDULE_EC_RUNNING", false);
    }

    public synchronized boolean setAuspassLatestEcTimeFromMainUi(long latestEcTime) {
        return prefs.edit().putLong("AUSPASS_LATEST_EC_TIME_FROM_MAIN_UI", latestEcTime).commit();
    }

    public synchronized boolean resetAuspassLatestEcTime() {
        // Resetting writes -1, the same value the getter returns when the key is absent, so a
        // reset value and a never-set value read the same.
        return prefs.edit().putLong("AUSPASS_LATEST_EC_TIME_FROM_MAIN_UI", -1).commit();
    }

    public synchronized long getAuspassLatestEcTimeFromMainUi() {
        return prefs.getLong("AUSPASS_LATEST_EC_TIME_FROM_MAIN_UI", -1);
    }

    public synchronized boolean setAuspassLatestEcSuccessTimeFromMainUi(long latestEcTime) {
        return prefs.edit().putLong("AUSPASS_LATEST_EC_SUCCESS_TIME_FROM_MAIN_UI", latestEcTime).commit();
    }

    public synchronized boolean resetAuspassLatestEcSuccessTime() {
        return prefs.edit().putLong("AUSPASS_LATEST_EC_SUCCESS_TIME_FROM_MAIN_UI", -1).commit();
    }

    public synchronized long getAuspassLatestEcSuccessTimeFromMainUi() {
        return prefs.getLong("AUSPASS_LATEST_EC_SUCCESS_TIME_FROM_MAIN_UI", -1);
    }

    /**
     * Ends a schedule EC check: clears the running and retrying flags.
     */
    public synchronized void resetEcState() {
        // Both calls run under this method's lock, so other accessors on this instance wait until
        // both flags are cleared. They are still two separate commits.
        setAuspassScheduleEcRunning(false);
        setAuspassScheduleEcRetrying(false);
    }

    /**
     * The time of the stored schedule EC retry (set by setAuspassScheduleEcNextRetryTime); 0 when none
     * is stored. ECErrorProcessor compares it with the current time to find a backward clock change.
     */
    public synchronized long getNextRetryDelay() {
        return prefs.getLong("AUSPASS_SCHEDULE_EC_NEXT_RETRY_TIME", 0);
    }

    /**
     * The last schedule EC time, against which a clock set backwards is detected.
     */
    public synchronized long getDeactivateTime() {
        return getAuspassLastScheduleEcTime();
    }

    public synchronized void setFreeTrialDailyAlarmTime(long time) {
        prefs.edit().putLong("FT_DAILY_ALARM_TIME", time).apply();
    }

    public synchronized void setAuspassScheduleEcRetrying(boolean isRetrying) {
        prefs.edit().putBoolean("AUSPASS_SCHEDULE_EC_RETRYING", isRetrying).commit();
    }

    public synchronized boolean isAuspassScheduleEcRetrying() {
        return prefs.getBoolean("AUSPASS_SCHEDULE_EC_RETRYING", false);
    }

    public synchronized int getAuspassScheduleEcRetryCount() {
        // The retry count defaults to 1, not 0, when none is stored.
        return prefs.getInt("AUSPASS_SCHEDULE_EC_RETRY_COUNT",1);
    }

    public synchronized boolean setAuspassScheduleEcRetryCount(int count) {
        return prefs.edit().putInt("AUSPASS_SCHEDULE_EC_RETRY_COUNT", count).commit();
    }

    public synchronized boolean setAuspassScheduleEcNextRetryTime(long nextRetryTime) {
        return prefs.edit().putLong("AUSPASS_SCHEDULE_EC_NEXT_RETRY_TIME", nextRetryTime).commit();
    }

    public synchronized void setTmmsRestartProcess(boolean isRestart) {
        prefs.edit().putBoolean("tmms.restart.process", isRestart).commit();
    }

    public synchronized boolean isTmmsRestartProcess() {
        return prefs.getBoolean("tmms.restart.process", false);
    }

    public synchronized void markFreeTrialNotShowReportDialog() {
        prefs.edit().putBoolean("FT_NOT_SHOW_REPORT_DIALOG", true).apply();
    }

    public synchronized boolean isFreeTrialNotShowReportDialog() {
        return prefs.getBoolean("FT_NOT_SHOW_REPORT_DIALOG", false);
    }

    public synchronized boolean setSdcardRootUri(@NonNull Uri uri) {
        // Scheme, authority and path are stored as three separate commits. The result is true only
        // if all three succeed; if a later one fails, earlier parts may already be written.
        boolean schemeSaved = prefs.edit().putString("SDCARD_ROOT_URI_SCHEME", uri.getScheme()).commit();
        boolean authoritySaved = prefs.edit().putString("SDCARD_ROOT_URI_AUTHORITY", uri.getAuthority()).commit();
        boolean pathSaved = prefs.edit().putString("SDCARD_ROOT_URI_PATH", uri.getPath()).commit();
        return schemeSaved && authoritySaved && pathSaved;
    }

    public synchronized boolean clearSdcardRootUri() {
        // Clearing writes "" to each part, and getSdcardRootUri treats any empty part as no URI
        // and returns null.
        boolean schemeCleared = prefs.edit().putString("SDCARD_ROOT_URI_SCHEME", "").commit();
        boolean authorityCleared = prefs.edit().putString("SDCARD_ROOT_URI_AUTHORITY", "").commit();
        boolean pathCleared = prefs.edit().putString("SDCARD_ROOT_URI_PATH", "").commit();
        return schemeCleared && authorityCleared && pathCleared;
    }

    public synchronized Uri getSdcardRootUri() {
        String scheme = prefs.getString("SDCARD_ROOT_URI_SCHEME", "");
        String authority = prefs.getString("SDCARD_ROOT_URI_AUTHORITY", "");
        String path = prefs.getString("SDCARD_ROOT_URI_PATH", "");
        // All three parts must be non-empty, or null is returned. For example, a null authority
        // from the setter leaves that key absent, so it reads as "" and the getter returns null.
        if (!TextUtils.isEmpty(scheme) && !TextUtils.isEmpty(authority) && !TextUtils.isEmpty(path)) {
            // The stored authority is passed to encodedAuthority, and the path goes through
            // path(), which encodes it.
            return new Uri.Builder().scheme(scheme).encodedAuthority(authority).path(path).build();
        } else {
            return null;
        }
    }

    //FREE_TRIAL
    public synchronized String getFreeTrialActivationDate() {
        // Defaults to the string "0", not "", when no activation date is stored.
        return prefs.getString("FT_ACTIVATION_DATE", "0");
    }

    public synchronized void setFreeTrialActivationDate(String activationDate) {
        prefs.edit().putString("FT_ACTIVATION_DATE", activationDate).apply();
    }

    public synchronized String getFreeTrialExpiryDate() {
        // The stored value is ciphertext. An empty or absent value skips decryption and returns
        // "".
        String encryptedDate = prefs.getString("FT_EXPIRY_DATE", "");
        String date = "";

        if (!encryptedDate.isEmpty()) {
            try {
                // decrypt does not declare BadPaddingException; this keeps the catch below legal
                if (false) {
                    throw (BadPaddingException) null;
                }
                // A BadPaddingException from decryption is printed, and "" is returned. Other
                // exceptions from decrypt propagate to the caller.
                date = AesCrypto.decrypt("FREE_TRIAL", encryptedDate);
            } catch (BadPaddingException e) {
                e.printStackTrace();
            }
        }

        return date;
    }

    public synchronized void setFreeTrialExpiryDate(String expiryDate) {
        // The value is stored unchanged, while getFreeTrialExpiryDate decrypts it, so callers must
        // pass the AesCrypto-encrypted form.
        prefs.edit().putString("FT_EXPIRY_DATE", expiryDate).apply();
    }

    public synchronized void markFreeTrialRecordExpired() {
        // A one-way mark; this class offers no way to set it back to false.
        prefs.edit().putBoolean("FT_RECORD_EXPIRED", true).commit();
    }

    public synchronized boolean isFreeTrialRecordExpired() {
        return prefs.getBoolean("FT_RECORD_EXPIRED", false);
    }

    public synchronized boolean setFreeTrialLastLicenseCheckAlarmTime(long time) {
        return prefs.edit().putLong("FT_LAST_LICENSE_CHECK_ALARM_TIME", time).commit();
    }

    public synchronized long getFreeTrialLastLicenseCheckAlarmTime() {
        // -1 when no alarm time has been stored.
        return prefs.getLong("FT_LAST_LICENSE_CHECK_ALARM_TIME", -1);
    }
    //FREE_TRIAL end

    public synchronized void setBetaWifiSimulatorToggle(boolean enabled) {
        prefs.edit().putBoolean("test.beta.wifi.simulator.toggle", enabled).apply();
    }

    public synchronized boolean isBetaWifiSimulatorToggle() {
        return prefs.getBoolean("test.beta.wifi.simulator.toggle", false);
    }

    public synchronized void setBetaWifiSimulatorState(String state) {
        prefs.edit().putString("test.beta.wifi.simulator.state", state).apply();
    }

    public synchronized String getBetaWifiSimulatorState() {
        // When no state is stored, the default label string is returned.
        return prefs.getString("test.beta.wifi.simulator.state", "0x0: NONE_ISSUE");
    }

    public synchronized void setBetaWifiThrottleForegroundScan(boolean enabled) {
        prefs.edit().putBoolean("test.beta.wifi.simulator.throttle.foreground.scan", enabled).apply();
    }

    public synchronized boolean isBetaWifiThrottleForegroundScan() {
        return prefs.getBoolean("test.beta.wifi.simulator.throttle.foreground.scan", false);
    }

    public synchronized void setBetaWifiNotInScanResult(boolean enabled) {
        prefs.edit().putBoolean("test.beta.wifi.simulator.not.in.scanresult", enabled).apply();
    }

    public synchronized boolean isBetaWifiNotInScanResult() {
        return prefs.getBoolean("test.beta.wifi.simulator.not.in.scanresult", false);
    }

    public synchronized String getOriginalAccount() {
        // Returns "" when the key is absent; this class has no setter for it.
        return prefs.getString("ORIGINAL_ACCOUNT", "");
    }

    public synchronized void setLastMonthlyReportTime(long time) {
        prefs.edit().putLong("LAST_MONTHLY_REPORT_TIME", time).commit();
    }

    public synchronized long getLastMonthlyReportTime() {
        return prefs.getLong("LAST_MONTHLY_REPORT_TIME", 0);
    }

    public synchronized void setNextMonthlyReportTime(long time) {
        prefs.edit().putLong("NEXT_MONTHLY_REPORT_TIME", time).commit();
    }

    public synchronized long getNextMonthlyReportTime() {
        // Unlike the last-report time, which defaults to 0, an unset next time defaults to a fixed
        // non-zero constant.
        return prefs.getLong("NEXT_MONTHLY_REPORT_TIME", 32503647600000L);
    }
}
