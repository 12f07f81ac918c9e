package model;

import java.util.List;

/**
 * One kind of virus scan (0 real-time, 1 manual) in the report period: whether it is on, how many
 * scans ran and the threats they found.
 */
public class DailySeries {
    private final boolean enabled;
    private final int scanType;
    private final int count;
    private final List<AppScanRecord> details;

    public DailySeries(boolean enabled, int scanType, int count, List<AppScanRecord> details) {
        this.enabled = enabled;
        this.scanType = scanType;
        this.count = count;
        this.details = details;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getScanType() {
        return scanType;
    }

    public int getCount() {
        return count;
    }

    public List<AppScanRecord> getDetails() {
        return details;
    }
}
