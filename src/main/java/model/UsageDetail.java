package model;

/**
 * One risk that Pay Guard found while a payment app was in use.
 */
public class UsageDetail {
    private final String description;
    private final long time;

    public UsageDetail(String description, long time) {
        this.description = description;
        this.time = time;
    }

    public String getDescription() {
        return description;
    }

    public long getTime() {
        return time;
    }
}
