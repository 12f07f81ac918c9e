package app.wtp.store;

/**
 * One row of the WTP block log (wtpLog): the blocked URL, how it was blocked (Type: 0 rating, 1
 * parental category, 2 safe-surf blocked list, 3 parental blocked list), its rating categories
 * and when it was blocked.
 */
public class HistoryRecord {
    private final String id;
    private final String url;
    private final int blockType;
    private final int resType;
    private final long createdTime;

    public HistoryRecord(String id, String url, int blockType, int resType, long createdTime) {
        this.id = id;
        this.url = url;
        this.blockType = blockType;
        this.resType = resType;
        this.createdTime = createdTime;
    }

    public String getUrl() {
        return url;
    }

    public int getBlockType() {
        return blockType;
    }

    public int getResType() {
        return resType;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    /**
     * Same as getCreatedTime: milliseconds since the epoch.
     */
    public long getTime() {
        return createdTime;
    }
}
