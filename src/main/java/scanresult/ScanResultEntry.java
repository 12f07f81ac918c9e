package scanresult;

/**
 * One detection of the last scan (table "detected" of scanresult.db): where it is (a package name
 * or a file path) and what kind of location that is.
 */
public class ScanResultEntry {
    private String location;
    private int locationType;

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getLocationType() {
        return locationType;
    }

    public void setLocationType(int locationType) {
        this.locationType = locationType;
    }
}
