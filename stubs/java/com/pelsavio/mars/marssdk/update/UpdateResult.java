// Stand-in for the scan engine SDK's pattern update result (com.pelsavio.mars.marssdk), which can't be had.
// Result codes as UpdateTask reads them: 1 success, 4 already latest, 5 network error, 7 pattern
// not loadable, 10 engine stopped, 100 cancelled.
package com.pelsavio.mars.marssdk.update;

public class UpdateResult {
    private final int resultCode;
    private final String networkErrorMsg;

    public UpdateResult(int resultCode, String networkErrorMsg) {
        this.resultCode = resultCode;
        this.networkErrorMsg = networkErrorMsg;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getNetworkErrorMsg() {
        return networkErrorMsg;
    }
}
