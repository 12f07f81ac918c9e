package events;

/**
 * Apps on external storage became available (ACTION_EXTERNAL_APPLICATIONS_AVAILABLE), posted on TmBus2.
 */
public class ExternalAppsAvailableEvent {
    private final String[] packages;

    public ExternalAppsAvailableEvent(String[] packages) {
        this.packages = packages;
    }
}
