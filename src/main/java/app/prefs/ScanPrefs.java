/*
 * Declares the scan-related preference keys with their defaults, plus a lazily created manager
 * over the private scan_preference store. Several defaults come from AntimalwareSettings, which is
 * built from AntimalwareIni when the class loads. After the fields are set, the static block
 * replaces three defaults with values already stored, falling back to older keys in
 * share_preference, so settings saved under the old names carry over.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavio.tmmssuite.core.app.BaseApplication;

import app.antimalware.config.AntimalwareIni;
import app.antimalware.config.AntimalwareSettings;
import preferences.BooleanPreference;
import preferences.IntPreference;
import preferences.JobStore;
import preferences.PreferenceManager2;

public class ScanPrefs extends PreferenceManager2 {
    /**
     * Built during class loading, before the preference fields below that read it, so
     * BaseApplication must already have an instance.
     */
    private static final AntimalwareSettings config = AntimalwareSettings.getInstance(
            AntimalwareIni.getInstance(),
            BaseApplication.getInstance().getApplicationContext()
    );

    public static final JobStore lastScanTime = new JobStore("lastscantime", config.getLastScanTime());
    public static final BooleanPreference rtScan = new BooleanPreference("rtScan", config.isRealtimeScan());
    public static final BooleanPreference autoScan = new BooleanPreference("autoScan", true);
    public static final BooleanPreference sdcardSwitch = new BooleanPreference("sdcardSwitch", true);
    /**
     * 2 is only the starting default; the static block may replace it.
     */
    public static final IntPreference sdcardOption = new IntPreference("sdcardOption", 2);
    public static final BooleanPreference rtUpdate = new BooleanPreference("rtUpdate", config.isRealtimeUpdate());
    public static final BooleanPreference privacyRtScan = new BooleanPreference("privacyRTScan", config.isPrivacyRealtimeScan());
    public static final BooleanPreference privacySdcardScan = new BooleanPreference("privacySDCardScan", config.isPrivacySdcardScan());
    public static final BooleanPreference performScanning = new BooleanPreference("performScanning", false);

    private static ScanPrefs instance;

    private ScanPrefs(SharedPreferences sp) {
        super(sp);
    }

    public static ScanPrefs getInstance() {
        if (instance == null) {
            Context ctx = BaseApplication.getInstance().getApplicationContext();
            SharedPreferences sp = ctx.getSharedPreferences("scan_preference", Context.MODE_PRIVATE);
            instance = new ScanPrefs(sp);
        }

        return instance;
    }

    static {
        // Runs after every static field above, in textual order, so config and the preference
        // objects already exist here.
        Context ctx = BaseApplication.getInstance().getApplicationContext();
        SharedPreferences sp = ctx.getSharedPreferences("scan_preference", Context.MODE_PRIVATE);
        SharedPreferences asp = ctx.getSharedPreferences("share_preference", Context.MODE_PRIVATE);

        // Defaults fall back to the values stored under the older share_preference keys
        sdcardOption.set_defaultValue(sp.getInt("sdcardOption", asp.getInt("sdcard_apk_option", 2)));
        // Example: if scan_preference has no autoScan but share_preference holds auto_scan as
        // false, the default becomes false; with neither key present, it stays true.
        autoScan.set_defaultValue(sp.getBoolean("autoScan", asp.getBoolean("auto_scan", true)));
        sdcardSwitch.set_defaultValue(sp.getBoolean("sdcardSwitch", asp.getBoolean("sdcard_switch", true)));
        instance = null;
    }
}
