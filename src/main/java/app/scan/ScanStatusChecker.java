/*
 * Checks one scan job against the scan mode flags and settings and records a detection in the
 * public flagged field. runChecks is the entry point. Only its manual branch can set flagged,
 * through checkDetection, which reads the result stored on a ScanTarget. getAppLabel is a separate
 * static helper that resolves a display name for a package.
 */
package app.scan;

import android.content.Context;
import android.content.pm.PackageInfo;

import app.pattern.ApprovalDetails;
import app.prefs.ScanPrefs;

import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.core.sys.Log;

public class ScanStatusChecker {
    private static final ScanPrefs settings = ScanPrefs.getInstance();

    private ScanJob state;

    private boolean realtime = false;
    private boolean scheduled = false;
    private boolean manual = false;

    public boolean flagged = false;

    public ScanStatusChecker(ScanJob state, boolean realtime, boolean scheduled, boolean manual) {
        this.state = state;
        this.realtime = realtime;
        this.scheduled = scheduled;
        this.manual = manual;
    }

    /**
     * Falls back from the loaded label to applicationInfo.name and then to packageName, and
     * returns null for a null PackageInfo.
     */
    public static String getAppLabel(final PackageInfo pi) {
        if (pi == null) {
            return null;
        }

        Context app = BaseApplication.getInstance().getApplicationContext();
        String appName = pi.applicationInfo.loadLabel(app.getPackageManager()).toString();
        if (appName == null) {
            Log.debug("app name is null");
            appName = pi.applicationInfo.name;
        }
        if (appName == null) {
            appName = pi.packageName;
        }

        return appName;
    }

    // flags the job when its scan result reports a detection
    private void checkDetection() {
        if (!(state instanceof ScanTarget)) {
            return;
        }
        // When both realtime and scheduled are set, finished jobs are skipped.
        if (realtime && scheduled) {
            if (state.finished) {
                return;
            }
        }

        ApprovalDetails result = ((ScanTarget) state).scanResult;
        if (result == null) {
            return;
        }
        // Any non-zero result type counts. flagged is never cleared here, so repeated runs can
        // only add detections.
        if (result.resultType != 0) {
            flagged = true;
        }
    }

    private void reserved() {
        // intentionally empty
    }

    public void runChecks() {
        if (state == null)
            return;

        if (scheduled) {
            if (!state.enabled || settings.getBoolean(ScanPrefs.sdcardSwitch)) {
                reserved();
            }
        }
        if (manual) {
            // Example: in manual mode a disabled job reaches checkDetection whatever the
            // privacySdcardScan setting is.
            if (!state.enabled || settings.getBoolean(ScanPrefs.privacySdcardScan)) {
                checkDetection();
            }
        }
    }
}
