/*
 * Passes window events from an accessibility service to an OverlayDetector. The constructor widens
 * the given service config with the window event types, generic feedback and not-important views,
 * and sets that config on the service. It also starts building the detector on a background
 * thread; until that thread finishes, the engine is null and shouldHandleEvent rejects every
 * event. Events that pass shouldHandleEvent reach onAccessibilityEvent, which forwards them only
 * while the guard settings are enabled and active. onDestroy and the build thread share the
 * destroyed flag under this object's lock, so a detector finished after teardown is released
 * rather than kept.
 */
package com.pelsavio.billingsecurity.overlaydetect;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import java.lang.ref.WeakReference;

import overlay.OverlayDetector;
import guard.GuardSettings;
import com.pelsavio.tmmssuite.license.LicenseManager;

import accessibility.AccessibilityServiceUtils;
import accessibility.AccessibilityEventHandler;
import accessibility.AccessibilityNodeUtils;

public class EvrivoAccessibility extends AccessibilityNodeUtils implements AccessibilityEventHandler {
    private static final String TAG = "EvrivoAccessibility";
    /**
     * Held weakly so the static accessor does not keep a destroyed service reachable; getInstance
     * returns null once it is cleared or collected.
     */
    private static WeakReference<EvrivoAccessibility> instance = null;
    private final Context context;
    /**
     * Written by the build thread and cleared by onDestroy; volatile so that event callbacks
     * reading it see the assignment.
     */
    private volatile OverlayDetector engine;
    /**
     * Guarded by this object's lock; once true, a detector built later is released instead of
     * stored.
     */
    private boolean destroyed = false;

    /**
     * The three window event types this wrapper asks for; shouldHandleEvent drops any event whose
     * type shares no bit with this mask.
     */
    private static final int eventMask = TYPE_WINDOW_STATE_CHANGED | TYPE_WINDOW_CONTENT_CHANGED | TYPE_WINDOWS_CHANGED;
    /**
     * Static, so it reflects the latest construction or destruction of any instance: set true at
     * the end of the constructor and false in onDestroy.
     */
    private static boolean ready = false;

    public static boolean isReady() {
        return ready;
    }

    public static EvrivoAccessibility getInstance() {
        if (instance != null && instance.get() != null)
            return instance.get();
        else
            return null;
    }

    public EvrivoAccessibility(AccessibilityService accessibilityService, AccessibilityServiceInfo serviceConfig) {
        super(accessibilityService);
        Log.i(TAG, "EvrivoAccessibility create");
        context = service.getApplicationContext();
        configureService(serviceConfig);
        // Returns at once; the detector is created on its own thread, so events that arrive before
        // it is ready are skipped.
        initEngineAsync();
        instance = new WeakReference<EvrivoAccessibility>(this);
        // Applied after configureService has merged the event types and package filters into this
        // same config object.
        service.setServiceInfo(serviceConfig);
        ready = true;
    }

    private void initEngineAsync() {
        if (engine != null) return;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Checked again on the new thread because an engine may have been set after
                    // the first check.
                    if (engine != null) return;
                    OverlayDetector created = new OverlayDetector(context);
                    created.register();
                    // The destroyed check and the assignment use the same lock as onDestroy, so
                    // either teardown finds this engine and releases it, or teardown has already
                    // run and the new detector is released below.
                    synchronized (EvrivoAccessibility.this) {
                        if (!destroyed) {
                            engine = created;
                            return;
                        }
                    }
                    created.release();
                } catch (Exception e) {
                    Log.e(TAG, "Failed to init detection engine", e);
                }

            }
        });
        t.start();
    }

    public void configureService(AccessibilityServiceInfo info) {
        Log.i(TAG, "EvrivoAccessibility setServiceConfig");
        // Bits are ORed in, so any event types, feedback and flags already in the config are kept.
        info.eventTypes = info.eventTypes | eventMask;
        info.feedbackType = info.feedbackType | AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.flags = info.flags | AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        addPackageFilter(OverlayDetector.unknownPackages, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, info);
        addPackageFilter(OverlayDetector.unsafePackages, AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, info);
    }

    @Override
    public long getCapabilityFlags() {
        return AccessibilityServiceUtils.getCapabilityFlags(this);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event, long flags, Bundle serviceData) {
        // Concatenating with an empty string turns a null package name or type into the text
        // "null" rather than throwing.
        String eventTypeStr = "" + AccessibilityEvent.eventTypeToString(event.getEventType());
        String pkg = "" + event.getPackageName();
        Log.w(TAG, "Received: " + pkg + ", " + eventTypeStr);

        // The settings are read on every event, so turning the guard off takes effect without
        // rebuilding the detector.
        if ((engine != null) && GuardSettings.getInstance(context).isEnabled() && (GuardSettings.getInstance(context).isActive())) {
            engine.onAccessibilityEvent(event);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ready = false;
        final OverlayDetector current;
        // Swaps the engine out under the lock so a build thread finishing now sees destroyed and
        // releases its own detector; this one is released outside the lock.
        synchronized (this) {
            destroyed = true;
            current = engine;
            engine = null;
        }
        if (current != null) {
            current.release();
        }
        if (instance != null) {
            instance.clear();
            instance = null;
        }
    }

    @Override
    public boolean shouldHandleEvent(AccessibilityEvent event, Bundle serviceData) {
        if (super.isSupportedEvent(event)) {
            if (engine == null) return false;

            final int eventType = event.getEventType();
            String pkg = "" + event.getPackageName();

            // Example: a TYPE_VIEW_CLICKED event shares no bit with the mask and is rejected here.
            if ((eventType & eventMask) == 0) return false;

            // An expired license stops all handling even when the detector is built.
            if (LicenseManager.isExpired(context.getApplicationContext())) {
                return false;
            }

            return engine.shouldCheckPackage(pkg);
        } else {
            return false;
        }

    }
}
