package app.util2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

/**
 * Registers the app's dynamic receivers. They listen to system broadcasts (package, screen,
 * connectivity, time changes) only, so they are registered as not exported, which Android 14
 * requires to be said.
 */
public final class ReceiverRegistrar {

    private ReceiverRegistrar() {
    }

    public static Intent register(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        return ContextCompat.registerReceiver(context, receiver, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        return register(context, receiver, filter);
    }
}
