package app.scanhistory;

/**
 * One row of the scan summary history (scan_summary_history): how many items a scan went over
 * (count) and how many were risky (threatCount). riskType 1 threat scan, 2 privacy scan; type is
 * the scan type 1 real-time, 2 manual, 3 automatic.
 */
public class ScanRecord {
    public final int id;
    public final int count;
    public final int threatCount;
    public final int riskType;
    public final long time;
    public final int type;

    public ScanRecord(int id, int count, int threatCount, int riskType, long time, int type) {
        this.id = id;
        this.count = count;
        this.threatCount = threatCount;
        this.riskType = riskType;
        this.time = time;
        this.type = type;
    }
}
