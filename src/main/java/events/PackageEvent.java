package events;

/**
 * A package event posted on TmBus2 by PackageMonitor and the real-time scanner; the second value is
 * the kind of change the poster gives (1 update, 2 external storage, 3 removal).
 */
public class PackageEvent {
    private final String packageName;
    private final int userId;

    public PackageEvent(String packageName, int userId) {
        this.packageName = packageName;
        this.userId = userId;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getUserId() {
        return userId;
    }
}
