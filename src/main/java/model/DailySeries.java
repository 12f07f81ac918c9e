package model;

import java.util.List;

/** A virus scan series: the threats the scans found. */
public class DailySeries extends ScanSeries<AppScanRecord> {

    public DailySeries(boolean enabled, int scanType, int count, List<AppScanRecord> details) {
        super(enabled, scanType, count, details);
    }
}
