package app.scan;

import java.io.File;

/**
 * Per-target notifications from the scanner. shouldIgnore lets the listener skip a target.
 */
public interface ScanListener {
    void onFileReady(ScanTarget target, File file);

    void onScanned(ScanTarget target);

    void onDetected(ScanTarget target);

    boolean shouldIgnore(ScanTarget target);
}
