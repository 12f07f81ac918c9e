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

    public String getPackageName() {
        return packageName;
    }

    public int getUid() {
        return uid;
    }

    /** The changed component names; null when the broadcast gave none. */
    public String[] getComponents() {
        return components;
    }
}
