/*
 * Manages the shared notification slot, id 30000, and the static currentType that records which
 * state holds it. showOngoingNotification checks EULA acceptance, the license result and a scan
 * prefs flag before posting. When a check fails it clears the slot or swaps in
 * ExpiredNotification's notification. updateType moves currentType as notifications are built, and
 * isScanning lets a scan keep the slot.
 */
package com.pelsavio.tmmssuite.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.service.LicensePreferences;
import com.pelsavio.tmmssuite.tracker.TrackedLauncher;

import app.prefs2.ScanPrefs;
import app.util2.LogTag;
import app.util2.PendingIntentFlags;
import app.util2.PrefKeys;

import resources.ColorRes;
import resources.DrawableIds;
import resources.ResourceIds;

public class ServiceNotification4Ongoing {

    public static final String TAG = LogTag.buildTag(ServiceNotification4Ongoing.class);

    public enum NOTIFICATION_TYPE {
        NONE, PROTECTED, EXPIRES, EXPIRED, SCANNOTHREAT, ONDEMAINSCAN, SCANNING, UPDATE, OTHERS
    }

    /**
     * Shared with ExpiredNotification; every read and write goes through a synchronized method of
     * this class.
     */
    private static NOTIFICATION_TYPE currentType = NOTIFICATION_TYPE.NONE;

    public synchronized static void clearOngoingNotification(Context context) {
        // When isLicenseActive reports true, the slot is refilled with the expired notification
        // rather than emptied.
        if(LicenseManager.isLicenseActive(context)) {
            Log.d(TAG, "Show expired notification instead of clearing ongoing notification");
            ExpiredNotification.showExpiredNotification(context, 0);
            return;
        }

        NotificationManager ntfMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        ntfMgr.cancel(30000);
    }

    public static Notification buildOngoingNotification(Context context,
                                                        int type) {
        Intent intent = new Intent(context, TrackedLauncher.class);
        intent.putExtra("showtype", type);
        intent.putExtra(TrackedLauncher.triggerKey, 7);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntentFlags.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));

        Notification notification = new NotificationCompat.Builder(context, "TMMS_ONGOING_NOTIFICATION_CHANNEL")
                .setContentTitle(context.getString(ResourceIds.notification_title))
                .setContentText(context.getString(ResourceIds.ongoing_text))
                .setContentIntent(pendingIntent)
                .setSmallIcon(DrawableIds.ic_notification_small)
                .setWhen(0)
                .setColor(context.getResources().getColor(ColorRes.core_color_100))
                .setGroup(PrefKeys.ongoingKey)
                .build();

        // Plain assignment replaces every flag the builder set, leaving only FLAG_ONGOING_EVENT,
        // so the entry cannot be swiped away.
        notification.flags = Notification.FLAG_ONGOING_EVENT;

        // On the first build after another state, updateType records PROTECTED and the old entry
        // in slot 30000 is cleared before the caller reposts; the ticker is dropped. When the type
        // is already PROTECTED, the notification is returned as built.
        if (!updateType(ServiceNotification4Ongoing.NOTIFICATION_TYPE.PROTECTED, false)) {
            clearOngoingNotification(context);
            notification.tickerText = null;
        }
        return notification;
    }

    /**
     * Looks only at the id, so the expired or scanning notification in the same slot also counts.
     */
    public static boolean isOngoingShown(Context context) {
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
     * Returns true only when type already equals currentType. Otherwise it returns false and
     * stores type only if isOngoingShown is false. For example, currentType SCANNING with
     * (PROTECTED, true) returns false and keeps SCANNING.
     */
    public synchronized static boolean updateType(NOTIFICATION_TYPE type,
                                                  boolean isOngoingShown) {
        if (type != currentType) {
            if (isOngoingShown == false) {
                setType(type);
            }
            return false;
        }
        return true;
    }

    public synchronized static boolean isScanning() {
        if (currentType == NOTIFICATION_TYPE.SCANNING) {
            return true;
        } else {
            return false;
        }
    }

    public synchronized static void setType(NOTIFICATION_TYPE type) {
        currentType = type;
    }

    /**
     * notifyId becomes the showtype extra of the tap intent, while the posted id is always 30000.
     * Returns true only when the ongoing notification is actually posted.
     */
    public static boolean showOngoingNotification(Context context, int notifyId) {

        LicensePreferences prefs = LicensePreferences
                .getInstance(context);

        if(prefs.isEulaAccepted() == false) {
            Log.w(TAG, "Still not accept eula!");
            return false;
        }

        // On this path isLicenseActive is false, so clearOngoingNotification cancels slot 30000.
        if(LicenseManager.isLicenseActive(context) == false &&
                ScanPrefs.isShowTball() == false) {
            Log.w(TAG, "Settings not allow!");
            clearOngoingNotification(context);
            return false;
        }

        if(LicenseManager.isLicenseActive(context)) {
            ExpiredNotification.showExpiredNotification(context, 0);
            return false;
        }

        // A scan in progress keeps the slot, so the ongoing notification is not posted over it.
        if (isScanning()) {
            return false;
        }

        NotificationManager ntfMgr = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        ntfMgr.notify(30000,
                buildOngoingNotification(context, notifyId));
        return true;
    }

}
