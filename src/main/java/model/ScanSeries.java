package model;

import java.util.List;

/**
 * One kind of scan (0 real-time, 1 manual) in the report period: whether it is on, how many scans
 * ran and the records of what they found.
 */
public class ScanSeries<T> {
    private final boolean enabled;
    private final int scanType;
    private final int count;
    private final List<T> details;

    public ScanSeries(boolean enabled, int scanType, int count, List<T> details) {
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

    public List<T> getDetails() {
        return details;
    }
}
