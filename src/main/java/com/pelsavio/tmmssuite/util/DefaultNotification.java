/*
 * Builds, without posting, a notification that opens TrackedLauncher with the PROTECTED show type
 * and trigger 20. When LicenseManager.isLicenseActive reports true, it returns
 * ExpiredNotification's notification instead.
 */
package com.pelsavio.tmmssuite.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.tracker.TrackedLauncher;

import app.util2.PendingIntentFlags;
import app.util2.PrefKeys;

import resources.ColorRes;
import resources.DrawableIds;
import resources.ResourceIds;

public class DefaultNotification {
    public static Notification buildDefaultNotification(Context context) {

        // The license check comes first, so that path never builds the launcher intent. Building
        // the expired notification can also change ServiceNotification4Ongoing's shared type and
        // clear or refill slot 30000.
        if(LicenseManager.isLicenseActive(context)) {
            return ExpiredNotification.buildExpiredNotification(context, 0);
        }

        Intent intent = new Intent(context, TrackedLauncher.class);
        intent.putExtra("showtype", ServiceNotification4Ongoing.NOTIFICATION_TYPE.PROTECTED);
        intent.putExtra(TrackedLauncher.triggerKey, 20);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 60004 keeps this PendingIntent apart from the other TrackedLauncher ones,
        // which differ only in extras. Under FLAG_UPDATE_CURRENT, a shared code would overwrite
        // their extras.
        PendingIntent pendIntent = PendingIntent.getActivity(context,
                60004, intent,PendingIntentFlags.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        return new NotificationCompat.Builder(context, "TMMS_NOTIFICATION_CHANNEL")
                .setSmallIcon(DrawableIds.ic_notification_small)
                .setTicker(context.getString(ResourceIds.default_notification_text))
                .setContentTitle(context.getString(ResourceIds.notification_title))
                .setContentText(context.getString(ResourceIds.default_notification_text))
                .setWhen(0)
                .setContentIntent(pendIntent)
                .setOngoing(false)
                .setGroup(PrefKeys.netscanTaskKey)
                .setColor(context.getResources().getColor(ColorRes.core_color_100))
                .build();
    }
}
