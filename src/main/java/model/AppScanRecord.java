package model;

/**
 * One threat found by a virus scan, as the report's virus-scan detail lists it. Natural order is
 * newest first.
 */
public class AppScanRecord implements Comparable<AppScanRecord> {
    private final String packageName;
    private final String appName;
    private final int result;
    private final long time;

    /**
     * @param result what was found; 4 is malware
     */
    public AppScanRecord(String packageName, String appName, int result, long time) {
        this.packageName = packageName;
        this.appName = appName;
        this.result = result;
        this.time = time;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    public int getResult() {
        return result;
    }

    public long getTime() {
        return time;
    }

    @Override
    public int compareTo(AppScanRecord o) {
        return Long.compare(o.time, time);
    }
}
