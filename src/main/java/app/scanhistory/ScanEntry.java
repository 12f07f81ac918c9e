package app.scanhistory;

/**
 * One row of the privacy scan history (privacy_scan_history2). permissions is the leak bitmask,
 * result the PrivacyEntity.AppType name of what was scanned, scanType the PrivacyEntity.ScanType
 * name of how the scan was started.
 */
public class ScanEntry {
    public final int id;
    public final String packageName;
    public final String appName;
    public final String fileLocate;
    public final long scanTime;
    public final String permissions;
    public final int riskLevel;
    public final String result;
    public final String scanType;

    public ScanEntry(int id, String packageName, String appName, String fileLocate, long scanTime,
                     String permissions, int riskLevel, String result, String scanType) {
        this.id = id;
        this.packageName = packageName;
        this.appName = appName;
        this.fileLocate = fileLocate;
        this.scanTime = scanTime;
        this.permissions = permissions;
        this.riskLevel = riskLevel;
        this.result = result;
        this.scanType = scanType;
    }
}
