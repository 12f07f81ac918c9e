/*
 * Posts and clears one auto-cancelling notification, id 50001, saying that features or the main UI
 * are disabled. Tapping it opens TrackedLauncher with trigger 13 and the isOpenMainUiAlert flag.
 * Both show methods differ only in message text and go through showAlert, which decides whether
 * anything is posted. clearDisabledNotification removes the same id. Callers reach these
 * package-private methods through the lazily created shared instance.
 */
package com.pelsavio.tmmssuite.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.tracker.TrackedLauncher;

import app.util2.LogTag;
import app.util2.PendingIntentFlags;
import app.util2.PrefKeys;

import resources.ColorRes;
import resources.DrawableIds;
import resources.ResourceIds;

public class DisabledFeatureNotification {
    private static final String TAG = LogTag.buildTag(DisabledFeatureNotification.class);

    private static DisabledFeatureNotification instance = null;

    /**
     * Synchronized so that concurrent first calls create one instance. A null context is logged
     * and yields null, so callers must check the result; otherwise the context is unused.
     */
    public static synchronized DisabledFeatureNotification getInstance(Context context) {
        if (context == null) {
            Log.e(TAG, "Context is null");
            return null;
        }

        if (instance == null) {
            instance = new DisabledFeatureNotification();
        }
        return instance;
    }

    void clearDisabledNotification(Context context) {
        Log.d(TAG, "Clear notification for disabled features");
        NotificationManager ntfMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same id that showAlert posts under, so this removes whichever message was shown
        // last.
        ntfMgr.cancel(50001);
    }

    boolean showDisabledFeatureAlert(@NonNull Context context){
        return showAlert(context, context.getString(ResourceIds.disabled_features_text));
    }

    boolean showMainUiDisabledAlert(@NonNull Context context){
        return showAlert(context, context.getString(ResourceIds.main_ui_disabled_text));
    }

    boolean showAlert(@NonNull Context context, String notifyMsg){

        // Returns false and posts nothing when isLicenseActive reports true; true means the
        // notification was handed to NotificationManager.
        if (LicenseManager.isLicenseActive(context)) {
            return false;
        }

        Log.d(TAG, "Show notification for disabled features");

        NotificationManager ntfMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(context, TrackedLauncher.class);
        intent.putExtra(TrackedLauncher.triggerKey, 13);
        intent.putExtra("isOpenMainUiAlert", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 50001 matches the notification id, and FLAG_UPDATE_CURRENT replaces the
        // extras of an existing PendingIntent with this code.
        PendingIntent appIntent = PendingIntent.getActivity(context, 50001, intent, PendingIntentFlags.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));

        Notification notification = new NotificationCompat.Builder(context, "TMMS_NOTIFICATION_CHANNEL")
                .setSmallIcon(DrawableIds.ic_notification_small)
                .setContentTitle(context.getString(ResourceIds.notification_title))
                .setContentText(notifyMsg)
                .setWhen(0)
                .setColor(context.getResources().getColor(ColorRes.core_color_100))
                .setContentIntent(appIntent)
                .setGroup(PrefKeys.disabledFeaturesKey)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .setBigContentTitle(context.getString(ResourceIds.notification_title))
                        .bigText(notifyMsg))
                .build();

        // Reposting under the fixed id replaces the earlier alert, so the disabled-features and
        // main-UI messages never appear side by side.
        ntfMgr.notify(50001, notification);
        return true;
    }
}
