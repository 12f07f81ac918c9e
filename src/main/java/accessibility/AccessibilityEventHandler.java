package accessibility;

import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;

/**
 * A child handler that WTPService creates for each registered class and feeds with events. Every
 * accepting handler of one event gets the same Bundle, which shouldHandleEvent may fill for its
 * own onAccessibilityEvent.
 */
public interface AccessibilityEventHandler {

    /**
     * Called on the service thread; true passes a copy of the event to onAccessibilityEvent on a
     * worker thread.
     */
    boolean shouldHandleEvent(AccessibilityEvent event, Bundle serviceData);

    void onAccessibilityEvent(AccessibilityEvent event, long flags, Bundle serviceData);

    /**
     * Handed to onAccessibilityEvent as its flags.
     */
    long getCapabilityFlags();

    void onDestroy();
}
