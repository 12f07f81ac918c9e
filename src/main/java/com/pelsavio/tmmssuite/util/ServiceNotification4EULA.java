/*
 * Posts a persistent notification, id 33333, asking the user to accept the EULA, and removes it
 * once LicensePreferences reports acceptance. show picks one of two looks from NOTIFICATION_TYPE:
 * a high-priority big-picture alert for NEW_EULA, or a big-text reminder for any other value.
 * Tapping it opens TrackedLauncher with trigger 11 and the type as the showtype extra.
 */
package com.pelsavio.tmmssuite.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.pelsavio.tmmssuite.service.LicensePreferences;
import com.pelsavio.tmmssuite.tracker.TrackedLauncher;

import app.util2.LogTag;
import app.util2.PendingIntentFlags;
import app.util2.PrefKeys;

import resources.ColorRes;
import resources.DrawableIds;
import resources.ResourceIds;

public class ServiceNotification4EULA {
    public static final String TAG = LogTag.buildTag(ServiceNotification4EULA.class);

    /**
     * Only NEW_EULA gets its own layout in show; DEFAULT falls to the switch's default branch.
     */
    public enum NOTIFICATION_TYPE {
        DEFAULT, NEW_EULA,
    }

    public static void cancelNotification(Context context) {
        NotificationManager ntfMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        ntfMgr.cancel(33333);
    }

    public static boolean show(Context context,
            NOTIFICATION_TYPE type) {

        Log.d(TAG, "setNotification");

        LicensePreferences prefs = LicensePreferences
                .getInstance(context);

        // Once the EULA is accepted, every call cancels the notification and returns false to
        // signal that nothing was posted. True is returned only after notify.
        if (prefs.isEulaAccepted() == true) {
            Log.d(TAG, "Accepted eula");
            cancelNotification(context);
            return false;
        }

        NotificationManager ntfMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(context, TrackedLauncher.class);
        intent.putExtra("showtype", type);
        intent.putExtra(TrackedLauncher.triggerKey, 11);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 33333 matches the notification id and keeps these extras from being
        // overwritten by other TrackedLauncher intents under FLAG_UPDATE_CURRENT.
        PendingIntent appIntent = PendingIntent.getActivity(context,
                33333, intent, PendingIntentFlags.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));

        // setOngoing(true) keeps the reminder from being swiped away, so it stays until
        // cancelNotification runs.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "TMMS_NOTIFICATION_CHANNEL")
                .setContentIntent(appIntent)
                .setSmallIcon(DrawableIds.ic_notification_small)
                .setOngoing(true)
                .setWhen(0)
                .setColor(context.getResources().getColor(ColorRes.core_color_100))
                .setGroup(PrefKeys.eulaKey);

        // Switching on a null type throws NullPointerException, so callers must pass a value.
        switch (type) {
            case NEW_EULA:
                Bitmap pic = BitmapFactory.decodeResource(context.getResources(), DrawableIds.eula_big_picture);
                // setChannelId replaces the channel given to the constructor, and PRIORITY_HIGH
                // covers devices without channels. bigLargeIcon(null) hides the large icon in the
                // expanded view.
                builder
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setChannelId("TMMS_HIGH_PRIORITY_NOTIFICATION_CHANNEL")
                        .setContentTitle(context.getString(ResourceIds.new_eula_title))
                        .setContentText(context.getString(ResourceIds.new_eula_text))
                        .setStyle(new NotificationCompat.BigPictureStyle()
                                .bigPicture(pic)
                                .bigLargeIcon((Icon) null)
                                .setSummaryText(context.getString(ResourceIds.new_eula_text)));
                break;
            default:
                builder
                        .setContentTitle(context.getString(ResourceIds.notification_title))
                        .setContentText(context.getString(ResourceIds.eula_text))
                        .setStyle(new NotificationCompat.BigTextStyle(builder)
                                .setBigContentTitle(context.getString(ResourceIds.notification_title))
                                .bigText(context.getString(ResourceIds.eula_text)));
                break;
        }

        // Reusing the id replaces any earlier EULA notification, so changing the type updates the
        // one entry.
        ntfMgr.notify(33333, builder.build());

        return true;
    }

}
