/*
 * Holds the detection flags and the package and label pair for the foreground app and the
 * overlaying app, with every accessor synchronized so pool threads and the main thread see
 * consistent values.
 */
package overlay;

import android.util.Log;

import app.util2.LogTag;

public class OverlayState {
    private static final String TAG = LogTag.buildTag(OverlayState.class);
    /**
     * Set when an overlay is found; blocks further checks until reset.
     */
    private boolean overlayDetected = false;
    /**
     * Set when a warning window is scheduled; blocks a second window.
     */
    private boolean warningShown = false;
    private String currentPkg = "";
    private String currentLabel = "";
    private String offenderPkg = "";
    private String offenderLabel = "";

    public synchronized String getCurrentLabel() {
        return currentLabel;
    }

    public synchronized String getOffenderPkg() {
        return offenderPkg;
    }

    public synchronized String getOffenderLabel() {
        return offenderLabel;
    }

    public synchronized String getCurrentPkg() {
        return currentPkg;
    }

    public synchronized boolean isOverlayDetected() {
        return overlayDetected;
    }

    public synchronized boolean isWarningShown() {
        return warningShown;
    }

    /**
     * Clears both flags and both package names but keeps the two labels, which the next detection
     * overwrites.
     */
    public synchronized void reset() {
        this.currentPkg = "";
        this.overlayDetected = false;
        this.warningShown = false;
        this.offenderPkg = "";

        Log.d(TAG, "states discarded");
    }

    public synchronized void setCurrentLabel(String currentLabel) {
        this.currentLabel = currentLabel;
    }

    public synchronized void setOverlayDetected(boolean overlayDetected) {
        this.overlayDetected = overlayDetected;
    }

    public synchronized void setOffenderPkg(String offenderPkg) {
        this.offenderPkg = offenderPkg;
    }

    public synchronized void setOffenderLabel(String offenderLabel) {
        this.offenderLabel = offenderLabel;
    }

    public synchronized void setWarningShown(boolean warningShown) {
        this.warningShown = warningShown;
    }

    public synchronized void setCurrentPkg(String currentPkg) {
        this.currentPkg = currentPkg;
    }
}
