package app.scan;

import android.content.pm.PackageInfo;

import app.pattern.ApprovalDetails;

/**
 * One scan item. A path or package name identifies it, and scanResult stays null until it has been
 * scanned.
 */
public class ScanTarget extends ScanJob {
    public String path = null;
    public String packageName = null;
    public int scanType = 0;
    public PackageInfo packageInfo = null;
    public ApprovalDetails scanResult = null;
}
