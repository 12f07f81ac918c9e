// Stand-in for the scan engine SDK's result of a pattern task (com.pelsavio.mars.marssdk), which can't be had.
package com.pelsavio.mars.marssdk.scan;

public class PTaskResult {
    private final String version;
    private final boolean success;

    public PTaskResult(String version, boolean success) {
        this.version = version;
        this.success = success;
    }

    public String getVersion() {
        return version;
    }

    public boolean isSuccess() {
        return success;
    }
}
