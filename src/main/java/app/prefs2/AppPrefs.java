/*
 * Singleton holding scan and update settings. Most getters read a key from the scan_preference
 * file and fall back to a default: either from a PatternRepository built from DefaultValues.get(),
 * or, for the auto-scan and sdcard settings, from a differently named key in share_preference, the
 * file ScanPrefs also uses. Each setter writes only to scan_preference and commits at once. Every
 * read and write is wrapped in a lock on the same string literal, which is interned, so all these
 * blocks share one monitor. getInstance keeps the first instance it creates.
 */
package app.prefs2;

import android.content.Context;
import android.content.SharedPreferences;

import u4.DefaultValues;
import u4.PatternRepository;

public class AppPrefs {
    /**
     * This field is static, so each construction of AppPrefs replaces the file handle that every
     * instance's methods then use.
     */
    private static SharedPreferences scan_pref;
    private static AppPrefs instance;
    private SharedPreferences sharedPrefs = null;
    private PatternRepository patternRepository;

    public AppPrefs(Context context) {
        scan_pref = context.getSharedPreferences("scan_preference",
                Context.MODE_PRIVATE);
        sharedPrefs = context.getSharedPreferences("share_preference",
                Context.MODE_PRIVATE);
        // Defaults for keys not yet written come from this repository, so reads made before any
        // setter call return its values.
        patternRepository = PatternRepository.from(DefaultValues.get());
    }

    /**
     * A null context returns null rather than an instance. Once the first instance exists, later
     * contexts are ignored.
     */
    public static synchronized AppPrefs getInstance(Context context) {
        if (context == null) {
            return null;
        }
        if (instance == null) {
            instance = new AppPrefs(context);
        }
        return instance;
    }

    public void setUpdateTiming(int updateTiming) {
        // commit writes synchronously, unlike apply, so the value is on disk when the setter
        // returns.
        synchronized ("scan_preference") {
            SharedPreferences.Editor editor = scan_pref.edit();
            editor.putInt("updateTiming", updateTiming);
            editor.commit();
        }
    }

    public String getLastPatternVersion() {
        String lastest_pattern_ver;
        synchronized ("scan_preference") {
            // The repository's default pattern version is returned until setLastPatternVersion
            // stores one.
            lastest_pattern_ver = scan_pref.getString("lastPatternVer",
                    patternRepository.getDefaultPatternVersion());
        }
        return lastest_pattern_ver;
    }

    public String getLastScanTime() {
        String lastest_scan_time;
        synchronized ("scan_preference") {
            // Scan and update times are kept as whatever strings the callers pass; no parsing
            // happens here.
            lastest_scan_time = scan_pref.getString("lastscantime",
                    patternRepository.getDefaultLastScanTime());
        }
        return lastest_scan_time;
    }

    public String getLastUpdateTime() {
        String lastest_update_time;
        synchronized ("scan_preference") {
            lastest_update_time = scan_pref.getString(
                    "lastupdatetime", patternRepository.getDefaultLastUpdateTime());
        }
        return lastest_update_time;
    }

    public int getSdcardOption() {
        int sdcard_option;
        synchronized ("scan_preference") {
            // Reads sdcardOption, else sdcard_apk_option from share_preference, else 2. With
            // neither key stored, the result is 2; with only sdcard_apk_option set to 1, it is 1.
            // The fallback read runs on every call, even when sdcardOption exists.
            sdcard_option = scan_pref.getInt("sdcardOption",
                    sharedPrefs.getInt(
                            "sdcard_apk_option",
                            2));
        }
        return sdcard_option;
    }

    public int getUpdateInterval() {
        int update_interval;
        synchronized ("scan_preference") {
            // Any int passed to setUpdateInterval or setUpdateTiming is stored as given; with
            // nothing stored, the repository's default is returned.
            update_interval = scan_pref.getInt("updateInterval",
                    patternRepository.getDefaultUpdateInterval());
        }
        return update_interval;
    }

    public int getUpdateTiming() {
        int update_timing;
        synchronized ("scan_preference") {
            update_timing = scan_pref.getInt(
                    "updateTiming",
                    patternRepository.getDefaultUpdateTiming());
        }
        return update_timing;
    }

    public boolean isAutoScan() {
        boolean auto_scan;
        synchronized ("scan_preference") {
            // Same two-level fallback as getSdcardOption: autoScan, then auto_scan in
            // share_preference, then true. setAutoScan writes only autoScan, so once it has run,
            // the share_preference value no longer affects the result.
            auto_scan = scan_pref.getBoolean("autoScan",
                    sharedPrefs.getBoolean(
                            "auto_scan",
                            true));
        }
        return auto_scan;
    }

    public boolean isFeatureDisabled() {
        // Returns false regardless of anything stored.
        return false;
    }

    public boolean isPrivacyRtScan() {
        boolean privacy_rt_scan;
        synchronized ("scan_preference") {
            privacy_rt_scan = scan_pref.getBoolean(
                    "privacyRTScan",
                    patternRepository.getDefaultPrivacyRtScan());
        }
        return privacy_rt_scan;
    }

    public boolean isPrivacySdcardScan() {
        boolean privacy_sdcard_scan;
        synchronized ("scan_preference") {
            privacy_sdcard_scan = scan_pref.getBoolean(
                    "privacySDCardScan",
                    patternRepository.getDefaultPrivacySdcardScan());
        }
        return privacy_sdcard_scan;
    }

    public boolean isRtScan() {
        boolean realtime_scan;
        synchronized ("scan_preference") {
            realtime_scan = scan_pref.getBoolean("rtScan",
                    patternRepository.getDefaultRtScan());
        }
        return realtime_scan;
    }

    public boolean isRtUpdate() {
        boolean rt_update;
        synchronized ("scan_preference") {
            rt_update = scan_pref.getBoolean("rtUpdate",
                    patternRepository.getDefaultRtUpdate());
        }
        return rt_update;
    }

    public boolean isSdcardSwitch() {
        boolean sdcard_switch;
        synchronized ("scan_preference") {
            // Reads sdcardSwitch, then sdcard_switch in share_preference, then true.
            // setSdcardSwitch writes only the first.
            sdcard_switch = scan_pref.getBoolean(
                    "sdcardSwitch",
                    sharedPrefs.getBoolean("sdcard_switch", true));
        }
        return sdcard_switch;
    }

    @Deprecated
    public boolean isWifiOnly() {
        boolean wifi;
        synchronized ("scan_preference") {
            // Unlike the other stored settings, this has no repository default: an unset key reads
            // false, and no setter in this class writes wifiOnly.
            wifi = scan_pref.getBoolean("wifiOnly", false);
        }
        return wifi;
    }

    public void setAutoScan(boolean auto) {
        synchronized ("scan_preference") {
            SharedPreferences.Editor editor = scan_pref.edit();
            editor.putBoolean("autoScan", auto);
            editor.commit();
        }
    }

    public void setLastPatternVersion(String lastest_pattern_ver) {
        synchronized ("scan_preference") {
            SharedPreferences.Editor editor = scan_pref.edit();
            editor.putString("lastPatternVer",
                    lastest_pattern_ver);
            editor.commit();
        }
    }

    public void setLastScanTime(String time) {
        synchronized ("scan_preference") {
            SharedPreferences.Editor editor = scan_pref.edit();
            editor.putString("lastscantime", time);
            editor.commit();
        }
    }

    public void setLastUpdateTime(String time) {
        synchronized ("scan_preference") {
            SharedPreferences.Editor editor = scan_pref.edit();
            editor.putString("lastupdatetime", time);
            editor.commit();
        }
    }

    public void setPrivacyRtScan(boolean privacy_real_time_scan) {
        synchronized ("scan_preference") {
            SharedPreferences.Editor editor = scan_pref.edit();
            editor.putBoolean("privacyRTScan",
                    privacy_real_time_scan);
            editor.commit();
        }
    }

    public void setPrivacySdcardScan(boolean privacy_sdcard_scan) {
        synchronized ("scan_preference") {
            SharedPreferences.Editor editor = scan_pref.edit();
            editor.putBoolean("privacySDCardScan",
                    privacy_sdcard_scan);
            editor.commit();
        }
    }

    public void setRtScan(boolean realtime_scan) {
        synchronized ("scan_preference") {
            SharedPreferences.Editor editor = scan_pref.edit();
            editor.putBoolean("rtScan", realtime_scan);
            editor.commit();
        }
    }

    public void setRtUpdate(boolean realtime_update) {
        synchronized ("scan_preference") {
            SharedPreferences.Editor editor = scan_pref.edit();
            editor.putBoolean("rtUpdate",
                    realtime_update);
            editor.commit();
        }
    }

    public void setSdcardOption(int option) {
        synchronized ("scan_preference") {
            SharedPreferences.Editor editor = scan_pref.edit();
            editor.putInt("sdcardOption", option);
            editor.commit();
        }
    }

    public void setSdcardSwitch(boolean sdcard_switch) {
        synchronized ("scan_preference") {
            SharedPreferences.Editor editor = scan_pref.edit();
            editor.putBoolean("sdcardSwitch", sdcard_switch);
            editor.commit();
        }
    }

    public void setUpdateInterval(int interval) {
        synchronized ("scan_preference") {
            SharedPreferences.Editor editor = scan_pref.edit();
            editor.putInt("updateInterval", interval);
            editor.commit();
        }
    }
}
