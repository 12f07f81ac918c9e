package scan;

/**
 * What a scan notification reports: the item scanned last and the number of findings (manual
 * scan), or the path of the app a real-time scan found clean. A rescan message counts as
 * handled, and the notifier shows no alert text for it.
 */
public class ScanMessage {
    private String item = "";
    private int count = 0;
    private String path = "";
    private int entityType = 0;
    private boolean rescan = false;

    public void setItem(String item) {
        this.item = item;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setEntityType(int entityType) {
        this.entityType = entityType;
    }

    public void setRescan(boolean rescan) {
        this.rescan = rescan;
    }

    public boolean isHandled() {
        return rescan;
    }

    /** The text the alert names: the path of a real-time message, else the item. */
    public String getDetail() {
        return path != null && !path.isEmpty() ? path : item;
    }
}
