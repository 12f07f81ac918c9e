/*
 * Callbacks a scan drives: target filtering, messages, lifecycle events and per-target progress.
 */
package app.scan;

public interface ScanCallback {
    boolean filter(ScanTarget t);

    void onMessage(String msg);

    void onStart();

    void onFinish();

    void onCancel();

    void onProgress(ScanTarget target, int finished);
}
