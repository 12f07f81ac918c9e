package app.pattern;

/**
 * The scan engine's verdict on one scan target, as the scan code, the result cache
 * (ScanResultDatabase), the privacy screens and the billing check read it.
 */
public class ApprovalDetails {
    // threat verdict: 100 clean, 300 PUA or spyware, 400 virus (AppScanTask's codes)
    public int resultCode = 0;
    // non-zero when the target was flagged (threat or privacy risk)
    public int resultType = 0;
    // bit 1: scanned locally, bit 2: scanned by the cloud
    public int scanModule = 0;
    public int statusCode = 0;

    // privacy: the leak bitmask (decimal), the number of kinds of leaked data, and the risk level
    // 0 safe, 1 low, 2 medium, 3 high
    public String leak = null;
    public int leakCount = 0;
    public int privacyRiskLevel = 0;
    public String category = "";

    public long timestamp = 0;

    // fake-app and billing details
    public String realAppUrl = null;
    public String realAppUrlWeb = null;
    public String billingFlag = null;
    public int origin;
    public String oriLabel = null;
    public String oriUrl = null;
    public String oriUrlWeb = null;
}
