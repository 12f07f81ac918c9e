package events;

import org.greenrobot.eventbus.EventBus;

/**
 * The app-wide bus URL-check results are posted on.
 */
public class EventDispatcher {
    public static EventBus getDefault() {
        return EventBus.getDefault();
    }
}
