package app.util2;

/**
 * Group keys of the app's notifications, so that each kind is bundled on its own.
 */
public class NotificationGroups {
    public static final String scanGroupKey = "app.notification.group.scan";
    public static final String FREE_TRIAL_GROUP = "app.notification.group.free_trial";
    public static final String SMART_PASS_GROUP = "app.notification.group.smart_pass";
}
