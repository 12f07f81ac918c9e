/*
 * Relays screen-on and screen-off broadcasts to listeners from a single process-wide instance. The
 * broadcast receiver is registered when the first listener is added and unregistered when the
 * listener list becomes empty. The registered flag makes repeated register or unregister calls
 * return early. Listeners are called while the list's lock is held.
 */
package com.pelsavio.billingsecurity.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.util2.ReceiverRegistrar;

import java.util.ArrayList;
import java.util.List;

public class ScreenStateMonitor {
    /**
     * The instance is built from the first context given to getInstance; contexts passed in later
     * calls are ignored.
     */
    private static ScreenStateMonitor instance = null;

    public interface ScreenStateListener {
        void onScreenStateChanged(boolean on);
    }

    private final Context context;
    private BroadcastReceiver receiver;
    private boolean registered = false;
    private final List<ScreenStateListener> listeners = new ArrayList<ScreenStateListener>();

    private ScreenStateMonitor(Context ctx) {
        context = ctx;
    }

    // synchronized on this
    private synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any other broadcast action is ignored.
                if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    notifyListeners(true);
                } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    notifyListeners(false);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // The filter admits only the two screen actions.
        ReceiverRegistrar.register(context, receiver, filter);
    }

    public static synchronized ScreenStateMonitor getInstance(Context ctx) {
        if (instance == null) {
            instance = new ScreenStateMonitor(ctx);
        }

        return instance;
    }

    public void addListener(ScreenStateListener l) {
        synchronized (listeners) {
            listeners.add(l);

            // if this is first listener
            if (listeners.size() == 1) {
                register();
            }
        }
    }

    /**
     * This method is called from the receiver's onReceive.
     */
    void notifyListeners(boolean on) {
        synchronized (listeners) {
            for (ScreenStateListener l: listeners) {
                l.onScreenStateChanged(on);
            }
        }
    }

    // synchronized on this
    private synchronized void unregister() {
        if (!registered) {
            return;
        }
        registered = false;

        context.unregisterReceiver(receiver);
        receiver = null;
    }

    public void removeListener(ScreenStateListener l) {
        synchronized (listeners) {
            listeners.remove(l);

            // if this was last listener
            if (listeners.isEmpty()) {
                unregister();
            }
        }
    }
}
