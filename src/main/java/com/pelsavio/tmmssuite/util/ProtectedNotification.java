/*
 * Builds, without posting, a dismissible notification that shows the protected text and opens
 * TrackedLauncher with the PROTECTED show type and trigger 17. The caller chooses the id it is
 * posted under.
 */
package com.pelsavio.tmmssuite.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.pelsavio.tmmssuite.tracker.TrackedLauncher;

import app.util2.PendingIntentFlags;
import app.util2.PrefKeys;

import resources.ColorRes;
import resources.DrawableIds;
import resources.ResourceIds;

public class ProtectedNotification {
    public static Notification buildProtectedNotification(Context context) {
        Intent intent = new Intent(context, TrackedLauncher.class);
        intent.putExtra("showtype", ServiceNotification4Ongoing.NOTIFICATION_TYPE.PROTECTED);
        intent.putExtra(TrackedLauncher.triggerKey, 17);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 60001 stops this PendingIntent from sharing extras, under
        // FLAG_UPDATE_CURRENT, with the ones DefaultNotification and the ongoing notification
        // build for the same activity.
        PendingIntent pendIntent = PendingIntent.getActivity(context,
                60001, intent,PendingIntentFlags.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        // The channel is the ongoing one, yet setOngoing(false) leaves the notification
        // dismissible.
        return new NotificationCompat.Builder(context, "TMMS_ONGOING_NOTIFICATION_CHANNEL")
                .setSmallIcon(DrawableIds.ic_notification_small)
                .setTicker(context.getString(ResourceIds.protected_text))
                .setContentTitle(context.getString(ResourceIds.notification_title))
                .setContentText(context.getString(ResourceIds.protected_text))
                .setWhen(0)
                .setContentIntent(pendIntent)
                .setOngoing(false)
                .setGroup(PrefKeys.backgroundTaskKey)
                .setColor(context.getResources().getColor(ColorRes.core_color_100))
                .build();
    }
}
