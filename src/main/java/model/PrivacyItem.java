package model;

import java.util.List;

/**
 * One kind of privacy scan (0 real-time, 1 manual) in the report period: whether it is on, how
 * many scans ran and what they found.
 */
public class PrivacyItem {
    private final boolean enabled;
    private final int scanType;
    private final int count;
    private final List<PrivacyDetail> details;

    public PrivacyItem(boolean enabled, int scanType, int count, List<PrivacyDetail> details) {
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

    public List<PrivacyDetail> getDetails() {
        return details;
    }
}
