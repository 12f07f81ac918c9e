package app.util2;

/**
 * Group keys of the notifications that PrefKeys has no key for. Notifications of one group
 * bundle together in the shade; each kind of notice keeps its own group.
 */
public final class NotificationGroups {

    public static final String scanGroupKey = "scan";

    public static final String FREE_TRIAL_GROUP = PrefKeys.freeTrialKey;

    public static final String SMART_PASS_GROUP = "smart_pass";

    private NotificationGroups() {}
}
