package events;

import android.content.Intent;

/**
 * A package was force-stopped (ACTION_PACKAGE_RESTARTED), posted on TmBus2 with its broadcast.
 */
public class PackageRestartedEvent {
    private final Intent intent;
    private final String packageName;
    private final int uid;
    private final boolean restarted;

    public PackageRestartedEvent(Intent intent, String packageName, int uid, boolean restarted) {
        this.intent = intent;
        this.packageName = packageName;
        this.uid = uid;
        this.restarted = restarted;
    }
}
