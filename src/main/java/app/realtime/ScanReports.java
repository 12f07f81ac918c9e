/*
 * Static helpers that turn one ScanTarget into records across several stores: a detection entry, a
 * cached scan record, a scan log line with tracker events, a privacy history row, and scan
 * statistics. Each method looks up its store's singleton from the Context on every call, and the
 * class keeps no state apart from the fixed separator. Package scans are keyed by target.location
 * and the other targets by path or packageName, and most methods switch on target.packageScan to
 * choose between them.
 */
package app.realtime;

import android.content.Context;

import com.pelsavio.tmmssuite.antimalware.ui.PrivacyEntity;
import com.pelsavio.tmmssuite.tracker.FireBaseTracker;

import java.io.File;

import app.pattern.ScanResultDatabase;
import app.prefs2.AppPrefs;
import app.scan.ScanResultDb;
import app.scan.ScanTarget;
import app.scanhistory.PrivacyApprovedStore;
import app.scanhistory.PrivacyScanHistory;
import app.scanhistory.ScanHistoryStore;
import app.scanhistory.ScanLogResolver;
import app.util.BrowserFinder;
import resources.ResourceIds;

public class ScanReports {

    /**
     * Leading text of each log string built by reportResult.
     */
    private static String separator = " ";

    /**
     * Records the detection through ScanResultDb.addDetection and posts nothing itself;
     * target.threatName must be non-null because it is split.
     */
    public static void showNotification(Context context, ScanTarget target) {

        String detectionTitle = (String)context.getText(ResourceIds.threatTitle);
        String threat = target.threatName;
        // A threat name can carry a category after a comma: "Foo.A,Adware" gives the adware title
        // and shows only "Foo.A", while any other second part keeps the default title and the
        // whole name.
        String[] parts = threat.split(",");
        if (parts.length > 1) {
            if (parts[1].equals("Adware")) {
                detectionTitle = (String)context.getText(ResourceIds.adwareTitle);
                threat =parts[0];
            }
        }
        detectionTitle += (String)context.getText(ResourceIds.threatTitleSuffix);
        int sourceType;
        String leadingSignal;
        String whichSecurityInfo;
        String summaryDetail;
        // Package scans use source type 2 and identify the item by location; other targets use
        // type 1, the packageName and the path. The leading signal keeps the full threatName,
        // including any ",Adware" part.
        if(target.packageScan) {
            sourceType = 2;
            leadingSignal = target.threatName + " | " + target.location;
            whichSecurityInfo = target.location;
            summaryDetail = detectionTitle + threat + "\n" + (String)context.getText(ResourceIds.locationLabel) + target.location;
        } else {
            sourceType = 1;
            leadingSignal = target.threatName + " | " + target.path;
            whichSecurityInfo = target.packageName;
            summaryDetail = detectionTitle + threat + "\n" + (String)context.getText(ResourceIds.pathLabel) + target.path;
        }

        ScanResultDb.getInstance(context).addDetection(leadingSignal, whichSecurityInfo, sourceType, summaryDetail);
    }

    public static void cacheResult(Context context, ScanTarget target) {
        ScanResultDatabase.getInstance(context).insertRecord(target);
    }

    public static void reportResult(Context context, int scanMode, ScanTarget target) {
        String packageAt;
        String fileLocate;

        // With packageScan false this builds " Foo | /path | pkg", and with packageScan true the
        // location replaces the path.
        packageAt = separator + target.threatName + " | ";
        if(target.packageScan)
            fileLocate = target.location;
        else
            fileLocate = target.path;

        packageAt += fileLocate;
        packageAt = packageAt + " | " + target.packageName;

        int detectionTypeNum = target.packageScan ? 2 : 1;
        ScanLogResolver.insert(context, scanMode, packageAt, detectionTypeNum);
        // Only scanMode 1 counts as manual; ScanThread.publishResult passes its detection type (2
        // or 3) in this parameter.
        boolean isManual = scanMode == 1 ? true : false;
        // The last path component of target.location, such as "base.apk", is sent as the
        // detectionTime argument.
        String detectionTime = new File(target.location).getName();
        FireBaseTracker.getInstance(context).logThreatScanDetect(detectionTime, target.path, target.threatName,  target.packageName, isManual, target.packageScan);
        if(BrowserFinder.isSystemApp(context, target.packageName)) {
            FireBaseTracker.getInstance(context).logSystemAppDetect(target.path, target.packageName, target.threatName);
        }
    }

    /**
     * Returns whatever PrivacyScanHistory.insert returns; target.scanResult must be non-null. The
     * app type is stored by enum name, PACKAGE for package scans and APP otherwise.
     */
    public static long logScanEvent(Context context, PrivacyEntity.ScanType scanType, ScanTarget target) {
        return PrivacyScanHistory.getInstance(context).insert(target.packageName,
                target.path,
                target.location,
                target.scanResult.timestamp,
                target.scanResult.leak,
                target.scanResult.privacyRiskLevel,
                (target.packageScan ? PrivacyEntity.AppType.PACKAGE : PrivacyEntity.AppType.APP).name(),
                scanType.name());
    }

    /**
     * Approval is looked up by location for package scans and by packageName plus scanType
     * otherwise.
     */
    public static boolean isIgnored(Context context, ScanTarget target) {
        PrivacyApprovedStore store = PrivacyApprovedStore.getInstance(context);
        return (target.packageScan && store.existsByFileLocate(target.location)) ||
                (!target.packageScan && store.existsApp(target.packageName, target.scanType));
    }

    /**
     * Mode 1 writes the pair (1, 2) and mode 3 the pair (1, 3), both with threatCount; mode 2
     * writes (2, 2) with privacyCount; any other mode writes nothing.
     */
    public static void updateStats(Context context, int mode, int appCount, int threatCount, int privacyCount) {

        ScanHistoryStore scanHistoryStore = ScanHistoryStore.getInstance(context);
        if(mode == 1) {
            scanHistoryStore.insertRecord(1, 2, appCount, threatCount);
        } else if(mode == 3) {
            scanHistoryStore.insertRecord(1, 3, appCount, threatCount);
        }

        if(mode == 2) {
            scanHistoryStore.insertRecord(2, 2, appCount, privacyCount);
        }
    }

    /**
     * Adds one per-item row for each enabled real-time setting: the item count is always 1, and
     * the second count is 1 only when the target is flagged. A null scanResult counts as no leaks.
     */
    public static void updateCounters(Context context, ScanTarget target) {
        ScanHistoryStore scanHistoryStore = ScanHistoryStore.getInstance(context);
        AppPrefs prefs = AppPrefs.getInstance(context);
        if(prefs.isRtScan()) {
            scanHistoryStore.insertRecord(1, 1, 1, (target.malware || target.privacy) ? 1 : 0);
        }
        if(prefs.isPrivacyRtScan()) {
            scanHistoryStore.insertRecord(2, 1, 1, (target.scanResult!=null && target.scanResult.leakCount>0)?1:0);
        }
    }
}
