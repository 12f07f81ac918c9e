package model;

import java.util.List;

/** A privacy scan series: what the scans found. */
public class PrivacyItem extends ScanSeries<PrivacyDetail> {

    public PrivacyItem(boolean enabled, int scanType, int count, List<PrivacyDetail> details) {
        super(enabled, scanType, count, details);
    }
}
