// Stand-in for the scan engine SDK's event listener (com.pelsavio.mars.marssdk), which can't be had.
package com.pelsavio.mars.marssdk.scan;

public interface OnScanEventsListener {
    void onReportResult(ScanResult result);

    void onPatternUpdated(String version);

    void onPTaskDone(PTaskResult result);
}
