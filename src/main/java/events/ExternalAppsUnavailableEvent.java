package events;

/**
 * Apps on external storage became unavailable (ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE), posted on TmBus2.
 */
public class ExternalAppsUnavailableEvent {
    private final String[] packages;

    public ExternalAppsUnavailableEvent(String[] packages) {
        this.packages = packages;
    }
}
