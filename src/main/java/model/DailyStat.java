package model;

/**
 * One day of the security report: how many Pay Guard checks, web-protection blocks, privacy scans
 * and virus scans the day recorded. The report chart stacks them in that order.
 */
public class DailyStat {
    private int evrivoCount;
    private int wtpCount;
    private int privacyCount;
    private int virusCount;

    public int getEvrivoCount() {
        return evrivoCount;
    }

    public void setEvrivoCount(int evrivoCount) {
        this.evrivoCount = evrivoCount;
    }

    public int getWtpCount() {
        return wtpCount;
    }

    public void setWtpCount(int wtpCount) {
        this.wtpCount = wtpCount;
    }

    public int getPrivacyCount() {
        return privacyCount;
    }

    public void setPrivacyCount(int privacyCount) {
        this.privacyCount = privacyCount;
    }

    public int getVirusCount() {
        return virusCount;
    }

    public void setVirusCount(int virusCount) {
        this.virusCount = virusCount;
    }

    /** The bottom segment of the day's bar: Pay Guard. */
    public float getFirstSegment() {
        return evrivoCount;
    }

    /** Web protection. */
    public float getSecondSegment() {
        return wtpCount;
    }

    /** Privacy scans. */
    public float getThirdSegment() {
        return privacyCount;
    }

    /** The top segment: virus scans. */
    public float getFourthSegment() {
        return virusCount;
    }
}
