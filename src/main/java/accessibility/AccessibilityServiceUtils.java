package accessibility;

import android.accessibilityservice.AccessibilityServiceInfo;

/**
 * Reads a handler's values from the configuration its service currently runs with.
 */
public class AccessibilityServiceUtils {

    /**
     * Used while the service has no configuration yet.
     */
    public static final long DEFAULT_TIMEOUT = 100L;

    private static AccessibilityServiceInfo getServiceInfo(AccessibilityNodeUtils handler) {
        if (handler == null || handler.service == null) {
            return null;
        }
        return handler.service.getServiceInfo();
    }

    /**
     * The service's notification timeout in milliseconds.
     */
    public static long getTimeout(AccessibilityNodeUtils handler) {
        AccessibilityServiceInfo info = getServiceInfo(handler);
        return info == null ? DEFAULT_TIMEOUT : info.notificationTimeout;
    }

    /**
     * The capabilities the system granted the service (AccessibilityServiceInfo.CAPABILITY_*), 0
     * while it has no configuration.
     */
    public static long getCapabilityFlags(AccessibilityNodeUtils handler) {
        AccessibilityServiceInfo info = getServiceInfo(handler);
        return info == null ? 0L : info.getCapabilities();
    }
}
