/*
 * Static accessors for flags, counters and timestamps kept in the share_preference file, which
 * AppPrefs also consults for its fallback values. init must run before any other method, because
 * prefs stays null until then and every accessor dereferences it. Each setter writes one key and
 * commits at once, and each getter returns the stored value or a fixed default.
 * getScanRecordStartTime is the one getter that also writes.
 */
package app.prefs2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

import app.util2.LogTag;

public class ScanPrefs {

    private static final String TAG = LogTag.buildTag(ScanPrefs.class);
    /**
     * Set only by init; any read or write before init throws NullPointerException.
     */
    private static SharedPreferences prefs = null;

    /**
     * The private constructor means the class is used only through its static methods.
     */
    private ScanPrefs() {
    }

    public static void setPrivacyCount(String privacy_cnt) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("privacy_cnt", privacy_cnt);
        editor.commit();
    }

    /**
     * The Long is unboxed when passed to putLong, so null throws NullPointerException.
     */
    public static void setFirstLogOnTime(Long firstLogOnTime) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("first_log_on_time", firstLogOnTime).commit();
    }

    public static void setFirstScanAlert(boolean first_scan_alart) {
        SharedPreferences.Editor editor = prefs.edit();
        // This key string must match the one isFirstScanAlert reads. Changing either alone would
        // make that read fall back to false.
        editor.putBoolean("first_scan_alart", first_scan_alart);
        editor.commit();
    }

    /**
     * Only ever writes false; isFirstUse reports true until this runs.
     */
    public static void markFirstUseDone() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("is_first_use", false).commit();
    }

    public static void setHelpImproveTmms(boolean flag) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("help_improve_tmms", flag).commit();
    }

    public static void setScanning(boolean is) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("is_scanning", is);
        editor.commit();
    }

    public static void setLastAutoUpdateFailTime(long time) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("last_auto_update_fail_time", time);
        editor.commit();
    }

    public static void setLastScanType(int type) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("last_scan_type", type);
        editor.commit();
    }

    public static void setLastScheduleUpdateResult(String result) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("last_schedule_update_result", result);
        editor.commit();
    }

    /**
     * Writes only when the flag reads true. That includes the unset case, since the default is
     * true, so calls after the first make no write.
     */
    public static void clearPatternNeverUpdated() {
        if (isPatternNeverUpdated()) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("pattern_never_updated", false).commit();
        }
    }

    public static void setLastPrivacyScanNum(int update) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("last_privacy_scan_num", update);
        editor.commit();
    }

    public static void setLastPrivacyStatus(int status) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("last_privacy_status", status);
        editor.commit();
    }

    public static void setScheduleStartDate(String date) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("schedule_start_date", date);
        editor.commit();
    }

    public static void setShowCallblockUnavailableAlert(boolean flag) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("show_callblock_unavailable_alert", flag);
        editor.commit();
    }

    public static void setHasTapLicenseExpiredAction(boolean flag) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("has_tap_license_expired_action", flag);
        editor.commit();
    }

    public static void setShowTball(boolean flag) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("show_tball", flag).commit();
    }

    public static void setLastThreatScanNum(int update) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("last_threat_scan_num", update);
        editor.commit();
    }

    public static void setLastThreatStatus(int status) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("last_threat_status", status);
        editor.commit();
    }

    public static void setTmmsCrashed(boolean b) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("tmms_crashed", b);
        editor.commit();
    }

    public static void setTmmsUnrecoverableError(boolean b) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("tmms_unrecoverable_error", b);
        editor.commit();
    }

    public static void setUpdateFailNetworkError(String what) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("update_fail_network_error", what);
        editor.commit();
    }

    public static String getMalwareCount() {
        // Counts are stored as strings and default to the string zero when never set.
        return prefs.getString("malware_cnt", "0");
    }

    public static String getPrivacyCount() {
        return prefs.getString("privacy_cnt", "0");
    }

    public static long getFirstLogOnTime() {
        // Returns -1 when setFirstLogOnTime has never stored a value.
        return prefs.getLong("first_log_on_time", -1);
    }

    public static boolean isHelpImproveTmms() {
        return prefs.getBoolean("help_improve_tmms", true);
    }

    public static boolean isScanning() {
        // The flag is persisted, so if it is set true and never cleared, it still reads true after
        // the process restarts.
        return prefs.getBoolean("is_scanning", false);
    }

    public static long getLastAutoUpdateFailTime() {
        return prefs.getLong("last_auto_update_fail_time", 0);
    }

    public static int getLastScanType() {
        return prefs.getInt("last_scan_type", 0);
    }

    public static String getLastScheduleUpdateResult() {
        // Results are stored as strings; with nothing stored, this reports the string true.
        return prefs.getString("last_schedule_update_result", "true");
    }

    public static int getLastPrivacyScanNum() {
        return prefs.getInt("last_privacy_scan_num", 0);
    }

    public static int getLastPrivacyStatus() {
        return prefs.getInt("last_privacy_status", 0);
    }

    public static long getScanRecordStartTime() {
        // Created lazily: the first call stores the current epoch milliseconds, and every later
        // call returns that same stored time, so the recorded start is the moment of the first
        // read.
        if (!prefs.contains("scan_record_start_time")) {
            long date = new Date().getTime();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("scan_record_start_time", date);
            editor.commit();
        }
        return prefs.getLong("scan_record_start_time", 0);
    }

    public static String getScheduleStartDate() {
        return prefs.getString("schedule_start_date", "0");
    }

    public static int getLastThreatScanNum() {
        return prefs.getInt("last_threat_scan_num", 0);
    }

    public static int getLastThreatStatus() {
        return prefs.getInt("last_threat_status", 0);
    }

    public static boolean isTmmsCrashed() {
        return prefs.getBoolean("tmms_crashed", false);
    }

    public static boolean isTmmsUnrecoverableError() {
        return prefs.getBoolean("tmms_unrecoverable_error", false);
    }

    public static String getUpdateFailNetworkError() {
        // Returns the text stored by setUpdateFailNetworkError; an unset key reads the string
        // false, not a boolean.
        return prefs.getString("update_fail_network_error", "false");
    }

    public static boolean isFirstScanAlert() {
        return prefs.getBoolean("first_scan_alart", false);
    }

    public static boolean hasAddedShortcut() {
        return prefs.getBoolean("has_add_shortcut", false);
    }

    public static boolean isFirstUse() {
        return prefs.getBoolean("is_first_use", true);
    }

    public static boolean isPatternNeverUpdated() {
        // With nothing stored, the pattern counts as never updated until clearPatternNeverUpdated
        // writes false; resetPatternNeverUpdated restores true.
        return prefs.getBoolean("pattern_never_updated", true);
    }

    public static boolean isShowTball() {
        // Like isHelpImproveTmms and isFirstUse, this reads true when nothing has been stored.
        return prefs.getBoolean("show_tball", true);
    }

    public static void resetPatternNeverUpdated() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pattern_never_updated", true).commit();
    }

    public static void setHasAddShortcut(boolean flag) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("has_add_shortcut", flag);
        editor.commit();
    }

    public static void init(Context context) {
        // Opens share_preference in private mode, the same file AppPrefs reads its fallbacks from.
        // Calling init again just reassigns the handle.
        prefs = context.getSharedPreferences("share_preference",
                Context.MODE_PRIVATE);
    }

    public static void setMalwareCount(String malware_cnt) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("malware_cnt", malware_cnt);
        editor.commit();
    }

}
