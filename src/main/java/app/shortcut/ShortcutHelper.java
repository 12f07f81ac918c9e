/*
 * Pins one home-screen shortcut through ShortcutManagerCompat and offers small screen and network
 * helpers. createShortcut first looks among the pinned shortcuts for SHORTCUT_ID, then checks
 * launcher support, and only then builds the shortcut. It hands the launcher a broadcast
 * PendingIntent that reaches EvrivoShortcutReceiver with ACTION_SHORTCUT_ADDED once pinning
 * succeeds. getShortcutMessageRes turns the returned status into a message resource.
 */
package app.shortcut;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.pelsavio.tmmssuite.consumer.billingsecurity.ui.EvriVoShortCutActivity;
import com.pelsavio.tmmssuite.consumer.billingsecurity.util.EvrivoShortcutReceiver;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import guard.GuardSettings;

/**
 * The Pay Guard home-screen shortcut (it opens the floating EvriVoShortCutActivity) and the
 * screen and network helpers of the Pay Guard screens.
 */
public final class ShortcutHelper {
    public static final String SHORTCUT_ID = "evrivo_shortcut";
    public static final String ACTION_SHORTCUT_ADDED = "com.pelsavio.evrivo.intent.action.SHORTCUT_ADDED";

    /** The shortcut is already on the home screen. */
    public static final int STATUS_EXISTS = 1;
    /** The launcher can't pin shortcuts. */
    public static final int STATUS_UNSUPPORTED = 2;
    /** The pin request went to the launcher; EvrivoShortcutReceiver reports the result. */
    public static final int STATUS_REQUESTED = 3;

    private ShortcutHelper() {
    }

    public static int dpToPixels(Context context, float dp) {
        // The result is rounded to the nearest pixel; for example, 10 dp at density 2.0 gives 20
        // px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static float pixelsToInches(Context context, int pixels) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Only the horizontal dpi is used; for example, 320 px at 160 xdpi gives 2.0 inches.
        return pixels / metrics.xdpi;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        Network network = cm.getActiveNetwork();
        // No active network or no capabilities counts as disconnected. The INTERNET capability
        // only says the network claims internet access, not that it was validated.
        NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /** The Pay Guard switch. */
    public static boolean isProtectionEnabled(Context context) {
        return GuardSettings.getInstance(context).isEnabled();
    }

    /** Whether Pay Guard counts as on for the report chart. */
    public static boolean isShortcutEnabled(Context context) {
        // Reads the same GuardSettings flag as isProtectionEnabled.
        return GuardSettings.getInstance(context).isEnabled();
    }

    /** Asks the launcher to pin the Pay Guard shortcut; returns one of the STATUS_ values. */
    public static int createShortcut(Activity activity) {
        Context context = activity.getApplicationContext();
        for (ShortcutInfoCompat info : ShortcutManagerCompat.getShortcuts(context,
                ShortcutManagerCompat.FLAG_MATCH_PINNED)) {
            // Returning early avoids a second pin request for a shortcut the launcher already
            // shows.
            if (SHORTCUT_ID.equals(info.getId())) {
                return STATUS_EXISTS;
            }
        }
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            return STATUS_UNSUPPORTED;
        }
        Intent launch = new Intent(context, EvriVoShortCutActivity.class);
        launch.setAction(Intent.ACTION_MAIN);
        // Together with NEW_TASK, CLEAR_TASK clears any existing task of the activity before it
        // starts, so the shortcut always opens a fresh task.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, SHORTCUT_ID)
                .setShortLabel(context.getString(R.string.evrivo_shortcut))
                .setIcon(IconCompat.createWithResource(context, R.drawable.ico_feature_evrivo))
                .setIntent(launch)
                .build();
        Intent added = new Intent(context, EvrivoShortcutReceiver.class).setAction(ACTION_SHORTCUT_ADDED);
        // Request code 0 with UPDATE_CURRENT reuses one PendingIntent across calls. Android
        // requires the mutability flag to be stated.
        PendingIntent callback = PendingIntent.getBroadcast(context, 0, added,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ShortcutManagerCompat.requestPinShortcut(context, shortcut, callback.getIntentSender());
        // This status only means the request was handed over; the user can still refuse in the
        // launcher's dialog.
        return STATUS_REQUESTED;
    }

    /** The toast text of a createShortcut status. */
    public static int getShortcutMessageRes(int status) {
        // Any other status, including STATUS_EXISTS, maps to the success text.
        if (status == STATUS_UNSUPPORTED) {
            return R.string.normal_error;
        }
        return R.string.create_shortcut_success;
    }
}
