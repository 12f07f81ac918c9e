package events;

/**
 * Components of a package were enabled or disabled (ACTION_PACKAGE_CHANGED), posted on TmBus2.
 */
public class PackageChangedEvent {
    private final String packageName;
    private final int uid;
    private final String[] components;

    public PackageChangedEvent(String packageName, int uid, String[] components) {
        this.packageName = packageName;
        this.uid = uid;
        this.components = components;
    }
}
