package model;

/**
 * A row of the Pay Guard detail list: 0 an app header, 1 one risk.
 */
public class BankingRow {
    private final int type;
    private final AppUsage header;
    private final UsageDetail risk;

    public BankingRow(int type, AppUsage header, UsageDetail risk) {
        this.type = type;
        this.header = header;
        this.risk = risk;
    }

    public int getType() {
        return type;
    }

    public AppUsage getHeader() {
        return header;
    }

    public UsageDetail getRisk() {
        return risk;
    }
}
