/*
 * Wraps accessibility text in a TextEvent and posts it on the default EventBus, but only when the
 * inherited isValidText check accepts the text.
 */
package app.accessibility;

import android.accessibilityservice.AccessibilityService;

import app.db.model.TextEvent;

import org.greenrobot.eventbus.EventBus;

import accessibility.AccessibilityNodeUtils;

public class AccessibilityNotifier extends AccessibilityNodeUtils {


    public AccessibilityNotifier(AccessibilityService service) {
        super(service);
    }


    public static void postAccessibilityEvent(String text) {
        if (isValidText(text)) {
            TextEvent event = new TextEvent(text);
            EventBus.getDefault().post(event);
        }
    }
}
