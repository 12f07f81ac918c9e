/*
 * Wraps one AntimalwareIni and returns its fields unchanged as defaults. Instances come only from
 * from(), because the constructor is private. Each getter reads the field when it is called, so
 * later changes to that ini object show through.
 */
package u4;

import app.antimalware.config.AntimalwareIni;

/**
 * The defaults AppPrefs returns for scan and update settings that were never set.
 */
public class PatternRepository {
    /**
     * If from() is given null, every getter throws NullPointerException.
     */
    private final AntimalwareIni ini;

    private PatternRepository(AntimalwareIni ini) {
        this.ini = ini;
    }

    public static PatternRepository from(AntimalwareIni ini) {
        return new PatternRepository(ini);
    }

    public String getDefaultPatternVersion() {
        return ini.patternVersion;
    }

    public String getDefaultLastScanTime() {
        return ini.lastScanTime;
    }

    public String getDefaultLastUpdateTime() {
        return ini.lastUpdateTime;
    }

    /**
     * Returned exactly as the ini holds it; no range check or unit conversion is done here.
     */
    public int getDefaultUpdateInterval() {
        return ini.updateInterval;
    }

    public int getDefaultUpdateTiming() {
        return ini.updateTiming;
    }

    public boolean getDefaultPrivacyRtScan() {
        return ini.privacyRealtimeScan;
    }

    public boolean getDefaultPrivacySdcardScan() {
        return ini.privacySdcardScan;
    }

    public boolean getDefaultRtScan() {
        return ini.realtimeScan;
    }

    public boolean getDefaultRtUpdate() {
        return ini.realtimeUpdate;
    }
}
