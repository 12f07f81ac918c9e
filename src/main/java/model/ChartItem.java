package model;

/**
 * A row of the virus-scan detail list: 0 a series header, 1 one threat, 2 the series' closing row.
 */
public class ChartItem {
    private final int type;
    private final DailySeries header;
    private final AppScanRecord record;

    public ChartItem(int type, DailySeries header, AppScanRecord record) {
        this.type = type;
        this.header = header;
        this.record = record;
    }

    public int getType() {
        return type;
    }

    public DailySeries getHeader() {
        return header;
    }

    public AppScanRecord getRecord() {
        return record;
    }
}
