package model;

/**
 * One app or package found by a privacy scan, as the report's privacy detail lists it. Natural
 * order is newest first.
 */
public class PrivacyDetail implements Comparable<PrivacyDetail> {
    private final String appName;
    private final String packageName;
    private final int riskLevel;
    private final String permissions;
    private final long time;
    private final String appType;

    /**
     * @param riskLevel 1 low, 2 medium, 3 high
     * @param appType the PrivacyEntity.AppType name of what was scanned (APP or PACKAGE)
     */
    public PrivacyDetail(String appName, String packageName, int riskLevel, String permissions, long time, String appType) {
        this.appName = appName;
        this.packageName = packageName;
        this.riskLevel = riskLevel;
        this.permissions = permissions;
        this.time = time;
        this.appType = appType;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getRiskLevel() {
        return riskLevel;
    }

    public long getTime() {
        return time;
    }

    public String getAppType() {
        return appType;
    }

    /** What a tap on the row acts on: its risk level. */
    public int getId() {
        return riskLevel;
    }

    @Override
    public int compareTo(PrivacyDetail o) {
        return Long.compare(o.time, time);
    }
}
