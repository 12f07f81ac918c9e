package model;

/**
 * A row of the privacy detail list: 0 a scan-kind header, 1 one finding, 2 the closing row.
 */
public class PrivacyRow {
    private final int type;
    private final PrivacyItem header;
    private final PrivacyDetail detail;

    public PrivacyRow(int type, PrivacyItem header, PrivacyDetail detail) {
        this.type = type;
        this.header = header;
        this.detail = detail;
    }

    public int getType() {
        return type;
    }

    public PrivacyItem getHeader() {
        return header;
    }

    public PrivacyDetail getDetail() {
        return detail;
    }
}
