/*
 * Mutable per-job state: a label, enabled, finished and cancelled flags, and error text.
 */
package app.scan;

public class ScanJob {
    public String label = null;

    public boolean enabled = false;
    public boolean finished = false;
    public boolean cancelled = false;

    public String errorMessage = null;
}
