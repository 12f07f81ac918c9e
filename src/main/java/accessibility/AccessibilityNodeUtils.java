package accessibility;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.pelsavio.tmmssuite.wtp.browseroper.WTPService;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of the WTPService child handlers: holds the service, the event types they ask for, the
 * package filters they add to the shared service configuration and helpers for node lists.
 */
public class AccessibilityNodeUtils {
    private static final String TAG = "AccessibilityNodeUtils";

    public static final int TYPE_WINDOW_STATE_CHANGED = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
    public static final int TYPE_WINDOW_CONTENT_CHANGED = AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED;
    public static final int TYPE_WINDOWS_CHANGED = AccessibilityEvent.TYPE_WINDOWS_CHANGED;

    /**
     * A window appears or its content changes.
     */
    public static final int baseEventType = TYPE_WINDOW_STATE_CHANGED | TYPE_WINDOW_CONTENT_CHANGED;
    /**
     * A list or page scrolls; compared with == by handlers, so it is a single type.
     */
    public static final int scrollEventType = AccessibilityEvent.TYPE_VIEW_SCROLLED;
    /**
     * The text of a URL bar changes or gets the focus.
     */
    public static final int browserEventType = AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED | AccessibilityEvent.TYPE_VIEW_FOCUSED;
    /**
     * A tab or custom tab opens as a window of its own.
     */
    public static final int browserExtraEventType = TYPE_WINDOWS_CHANGED;

    protected final AccessibilityService service;

    /**
     * Tree scans in progress (beginEvent without endEvent yet).
     */
    private int searchDepth = 0;
    private long eventStartTime = 0L;

    public AccessibilityNodeUtils(AccessibilityService service) {
        this.service = service;
    }

    /**
     * False for a null event, an event without package name, and events of this app itself, such
     * as its block page and alerts.
     */
    protected boolean isSupportedEvent(AccessibilityEvent event) {
        if (event == null || TextUtils.isEmpty(event.getPackageName())) {
            return false;
        }
        return service == null || !TextUtils.equals(event.getPackageName(), service.getPackageName());
    }

    /**
     * ORs eventTypes into info and adds the packages to its package filter, keeping the names
     * already there. Nothing is written to the service; setServiceInfo does that.
     */
    public void addPackageFilter(Collection<String> packages, int eventTypes, AccessibilityServiceInfo info) {
        if (info == null) {
            return;
        }
        info.eventTypes |= eventTypes;
        if (packages == null || packages.isEmpty()) {
            return;
        }
        Set<String> names = new LinkedHashSet<>();
        if (info.packageNames != null) {
            names.addAll(Arrays.asList(info.packageNames));
        }
        names.addAll(packages);
        info.packageNames = names.toArray(new String[0]);
    }

    /**
     * Adds event types to the running service configuration.
     */
    public void updateEventTypes(int eventTypes) {
        AccessibilityServiceInfo info = service.getServiceInfo();
        if (info == null) {
            Log.w(TAG, "updateEventTypes: service not connected");
            return;
        }
        info.eventTypes |= eventTypes;
        service.setServiceInfo(info);
    }

    /**
     * Adds packages to the running service configuration. Under WTPService the names of the other
     * handlers are kept and filtered the way WTPService filters its own.
     */
    public void addPackages(Set<String> packages, int eventTypes) {
        AccessibilityServiceInfo info = service.getServiceInfo();
        if (info == null) {
            Log.w(TAG, "addPackages: service not connected");
            return;
        }
        addPackageFilter(packages, eventTypes, info);
        if (service instanceof WTPService) {
            ((WTPService) service).applyPackageNames(info);
        }
        service.setServiceInfo(info);
    }

    public long getNotificationTimeout() {
        return AccessibilityServiceUtils.getTimeout(this);
    }

    public long getCapabilityFlags() {
        return AccessibilityServiceUtils.getCapabilityFlags(this);
    }

    protected synchronized void beginEvent() {
        if (searchDepth == 0) {
            eventStartTime = System.currentTimeMillis();
        }
        searchDepth++;
    }

    protected synchronized void endEvent() {
        if (searchDepth > 0) {
            searchDepth--;
        }
        if (searchDepth == 0) {
            Log.d(TAG, "event handled in " + (System.currentTimeMillis() - eventStartTime) + " ms");
        }
    }

    protected synchronized int getSearchDepth() {
        return searchDepth;
    }

    public void onDestroy() {
        synchronized (this) {
            searchDepth = 0;
        }
    }

    /**
     * Recycles every node of the list; a null list or null entries are skipped.
     */
    public static void recycleNodes(List<AccessibilityNodeInfo> nodes) {
        if (nodes == null) {
            return;
        }
        for (AccessibilityNodeInfo node : nodes) {
            if (node != null) {
                node.recycle();
            }
        }
    }

    /**
     * True when text contains one of the candidates; null text gives false.
     */
    public static boolean containsAny(String text, String[] candidates) {
        if (text == null || candidates == null) {
            return false;
        }
        for (String candidate : candidates) {
            if (candidate != null && text.contains(candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Text worth posting: not null and not blank.
     */
    public static boolean isValidText(String text) {
        return text != null && !text.trim().isEmpty();
    }
}
