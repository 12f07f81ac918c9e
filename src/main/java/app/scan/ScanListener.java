package app.scan;

import java.io.File;

/**
 * Per-target notifications from the scanner. onPrivacyResult returns true when the listener
 * takes the target as approved, so it is not reported as a risk.
 */
public interface ScanListener {
    void onClean(ScanTarget target);

    void onThreatFound(ScanTarget target);

    void onFileThreatFound(ScanTarget target, File file);

    boolean onPrivacyResult(ScanTarget target);
}
