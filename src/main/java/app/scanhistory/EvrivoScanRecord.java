/*
 * Carries one evrivo_scan_history row, built by EvrivoScanHistory.readRecord and read through
 * getters. ScanLogDatabase uses isBillingAlertPackage to filter out records whose foreground app
 * matches the billing alert package.
 */
package app.scanhistory;

import androidx.annotation.NonNull;

import com.pelsavio.billingsecurity.ui.BillingAlertActivity;

import java.util.Objects;

/**
 * Holds one evrivo_scan_history row. It has no setters. id is the table's primary key and must
 * not be null.
 */
public class EvrivoScanRecord {
    @NonNull
    private String id;
    private String foregroundPackageName;
    private String appName;
    private int wifiStatus;
    private int appStatus;
    private int overlayType;
    private String offenderAppName;
    /**
     * The value that EvrivoScanHistory's range query and expiry delete compare against the
     * CheckDate column.
     */
    private long checkDate;

    public EvrivoScanRecord(@NonNull String id, String foregroundPackageName, String appName,
                              int wifiStatus, int appStatus, int overlayType, String offenderAppName,
                              long checkDate) {
        this.id = id;
        this.foregroundPackageName = foregroundPackageName;
        this.appName = appName;
        this.wifiStatus = wifiStatus;
        this.appStatus = appStatus;
        this.overlayType = overlayType;
        this.offenderAppName = offenderAppName;
        this.checkDate = checkDate;
    }

    public String getAppName() {
        return appName;
    }

    public int getAppStatus() {
        return appStatus;
    }

    public long getCheckDate() {
        return checkDate;
    }

    public String getOffenderAppName() {
        return offenderAppName;
    }

    public int getOverlayType() {
        return overlayType;
    }

    public String getForegroundPackageName() {
        return foregroundPackageName;
    }

    public int getWifiStatus() {
        return wifiStatus;
    }

    /**
     * Objects.equals does not throw on null: a null foregroundPackageName matches only when
     * getOneBinaryPackage also returns null.
     */
    public boolean isBillingAlertPackage() {
        return Objects.equals(foregroundPackageName, BillingAlertActivity.getOneBinaryPackage());
    }
}
