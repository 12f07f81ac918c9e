/*
 * Builds, posts and takes down the expired-license notification in slot 30000, which it shares
 * with ServiceNotification4Ongoing's ongoing and scanning states. Its methods read and write that
 * class's currentType. Building sets the type to EXPIRED, posting is skipped while the type is
 * SCANNING, and cancel leaves the scanning state and hands the slot back to
 * showOngoingNotification.
 */
package com.pelsavio.tmmssuite.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.tracker.TrackedLauncher;

import app.realtime.ScanThread;
import app.util2.PendingIntentFlags;
import app.util2.PrefKeys;

import resources.ColorRes;
import resources.DrawableIds;
import resources.ResourceIds;

public class ExpiredNotification {
    public static Notification buildExpiredNotification(Context context,
            int type) {

        String notifyExpired = context.getString(ResourceIds.expired_text);

        // When currentType is not yet EXPIRED, updateType stores EXPIRED, returns false, and the
        // slot is cleared. Trace: with an active license, clearOngoingNotification calls
        // showExpiredNotification(context, 0), which builds again. The type is now EXPIRED, so
        // updateType returns true and the nesting stops after one level.
        if (!ServiceNotification4Ongoing.updateType(ServiceNotification4Ongoing.NOTIFICATION_TYPE.EXPIRED,
                false)) {
            ServiceNotification4Ongoing.clearOngoingNotification(context);
        }

        Intent intent = new Intent(context, TrackedLauncher.class);
        intent.putExtra("showtype", type);
        intent.putExtra(TrackedLauncher.triggerKey, 18);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 5,
                intent, PendingIntentFlags.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));

        // Unlike the other notifications here, which pass 0 to setWhen, this one stamps the
        // current time and is ongoing, so it cannot be swiped away.
        return new NotificationCompat.Builder(context, "TMMS_NOTIFICATION_CHANNEL")
                .setContentTitle(context.getString(ResourceIds.notification_title))
                .setContentText(notifyExpired)
                .setContentIntent(pendingIntent)
                .setSmallIcon(DrawableIds.ic_notification_expired)
                .setColor(context.getResources().getColor(ColorRes.core_color_98))
                .setTicker(notifyExpired)
                .setWhen(System.currentTimeMillis())
                .setGroup(PrefKeys.ongoingKey)
                .setOngoing(true)
                .build();
    }

    /**
     * Checks only the id, so it also returns true while the ongoing or scanning notification holds
     * slot 30000. An empty active list gives false.
     */
    public static boolean isExpiredShown(Context context){
        NotificationManager ntfMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] activeNotifs = ntfMgr.getActiveNotifications();
        for(StatusBarNotification activeNotif : activeNotifs) {
            if(activeNotif.getId() == 30000)
                return true;
        }
        return false;
    }

    /**
     * Ends a scanning state in the id-30000 slot: takes its notification down, frees the slot and
     * puts back the ongoing or expired notification built with the given show type. A running full
     * scan keeps the slot.
     */
    public static void cancel(Context context, int type) {
        if (!ServiceNotification4Ongoing.isScanning() || ScanThread.isScanning()) {
            return;
        }
        // The type must be reset first, because showOngoingNotification refuses to post while
        // isScanning is true.
        ServiceNotification4Ongoing.setType(ServiceNotification4Ongoing.NOTIFICATION_TYPE.NONE);
        NotificationManager ntfMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        ntfMgr.cancel(30000);
        ServiceNotification4Ongoing.showOngoingNotification(context, type);
    }

    public static void showExpiredNotification(Context context, int type) {

        // Both guards leave slot 30000 untouched: a scan in progress keeps it, and posting happens
        // only when isLicenseActive reports true.
        if (ServiceNotification4Ongoing.isScanning()) {
            return;
        }

        if(!LicenseManager.isLicenseActive(context)) {
            return;
        }

        NotificationManager ntfMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        ntfMgr.notify(30000,
                buildExpiredNotification(context, type));
    }
}
