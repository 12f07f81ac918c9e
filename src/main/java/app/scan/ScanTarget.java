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

    // set by the scan: packageScan for a package file on storage (location is its path), else an
    // installed app
    public boolean packageScan = false;
    public String location = null;
    public boolean installed = false;
    public String threatName = null;
    public String virusName = null;
    public boolean malware = false;
    public boolean isFake = false;
    public boolean privacy = false;
}
