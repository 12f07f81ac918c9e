/*
 * Builds and posts notifications for the stages of a scan. buildNotification fills the two static
 * fields with a result-style notification and a grouped copy of it. showNotification must call it
 * first because it then posts from those fields: results go under 52135, 52136 or 52137, and the
 * scanning stage goes under the ongoing slot 30000 through getNotification. clearNotifications
 * re-shows the ongoing notification when updateType returns true for SCANNING or ONDEMAINSCAN, and
 * it cancels the three result ids.
 */
package app.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import app.realtime.ScanThread;
import app.util2.NotificationGroups;
import app.util2.PendingIntentFlags;

import com.pelsavio.tmmssuite.tracker.TrackedLauncher;
import com.pelsavio.tmmssuite.util.ServiceNotification4Ongoing;

import scan.ScanMessage;

import resources.ColorRes;
import resources.DrawableIds;
import resources.ResourceIds;

public class ScanNotifier {
    /**
     * Both fields are replaced on every buildNotification call and read by showNotification and
     * getNotification, so they hold the most recently built state.
     */
    public static Notification foregroundNotification;
    public static Notification groupNotification;

    public static void clearNotifications(Context context) {
        // The second updateType call only runs when the first returns false; either one returning
        // true leads to clearing the ongoing notification and showing it again with 0.
        if (ServiceNotification4Ongoing.updateType(ServiceNotification4Ongoing.NOTIFICATION_TYPE.SCANNING, true) || ServiceNotification4Ongoing.updateType(ServiceNotification4Ongoing.NOTIFICATION_TYPE.ONDEMAINSCAN, true)) {
            ServiceNotification4Ongoing.clearOngoingNotification(context);
            ServiceNotification4Ongoing.showOngoingNotification(context, 0);
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
        notificationManager.cancel(52135);
        notificationManager.cancel(52136);
        notificationManager.cancel(52137);
    }

    /**
     * state selects the text: 0 means scanning, 1 means complete (the count is formatted in), and 2
     * means ended. Any other value leaves the title and text null. When displayType is 2, the alternate
     * texts are used.
     */
    private static void buildNotification(Context context, ScanMessage scanMessage, int state, int displayType) {
        String title;
        String text;
        Intent intent = new Intent(context, TrackedLauncher.class);
        intent.putExtra(TrackedLauncher.triggerKey, 8);
        intent.putExtra("display_type", displayType);
        intent.setFlags(335544320);
        // Request code 7 is used unless a completed scan is shown with the normal texts, where 71
        // is used, so that result's PendingIntent is kept apart from the others.
        int requestCode = 7;
        if (state == 0) {
            title = context.getString(ResourceIds.notificationTitle);
            if (displayType == 2) {
                text = context.getString(ResourceIds.scanningAltText);
            } else {
                text = context.getString(ResourceIds.scanningText);
            }
        } else if (state == 2) {
            title = context.getString(ResourceIds.notificationTitle);
            text = context.getString(ResourceIds.scanEndedText);
        } else if (state != 1) {
            text = null;
            title = null;
        } else {
            title = context.getString(ResourceIds.notificationTitle);
            if (displayType == 2) {
                text = context.getString(ResourceIds.scanCompleteAltText);
            } else {
                text = context.getString(ResourceIds.scanCompleteText);
                requestCode = 71;
            }
            // Example: scanCompleteText formatted with a count of 3 gives the text with 3 filled
            // in; if the string were null, the text would be just "3".
            if (text != null) {
                text = String.format(text, Integer.valueOf(scanMessage.getCount()));
            } else {
                text = "" + scanMessage.getCount();
            }
        }
        // result_type is added for any state when the count is 0, independent of the text chosen
        // above.
        if (scanMessage.getCount() == 0) {
            intent.putExtra("result_type", true);
        }
        PendingIntent activity = PendingIntent.getActivity(context, requestCode, intent, PendingIntentFlags.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        Notification foreground = new NotificationCompat.Builder(context, "TMMS_NOTIFICATION_CHANNEL").setContentTitle(title).setContentText(text).setTicker(text).setContentIntent(activity).setSmallIcon(DrawableIds.notificationIcon).setWhen(System.currentTimeMillis()).setColor(context.getResources().getColor(ColorRes.notificationColor)).build();
        foregroundNotification = foreground;
        foreground.flags = Notification.FLAG_AUTO_CANCEL;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "TMMS_NOTIFICATION_CHANNEL");
        // The group copy shares the title, text and PendingIntent but uses its own icon and color,
        // sets no ticker and joins scanGroupKey.
        builder.setSmallIcon(DrawableIds.groupNotificationIcon).setContentTitle(title).setContentText(text).setContentIntent(activity).setWhen(System.currentTimeMillis()).setColor(context.getResources().getColor(ColorRes.groupNotificationColor));
        builder.setGroup(NotificationGroups.scanGroupKey);
        Notification group = builder.build();
        groupNotification = group;
        group.flags = Notification.FLAG_AUTO_CANCEL;
    }

    public static Notification getNotification(Context context) {
        ScanThread scanThread;
        // When either field is missing, the scan thread is asked to report progress 0 before the
        // group notification is returned; if getInstance returns none, the thread is created with
        // getOrCreate and 1. The return value is whatever groupNotification holds after that call.
        if (foregroundNotification == null || groupNotification == null) {
            ScanThread scanThread2 = ScanThread.getInstance();
            if (scanThread2 == null) {
                scanThread = ScanThread.getOrCreate(context, 1);
            } else {
                scanThread = scanThread2;
            }
            scanThread.notifyProgress(0);
        }
        return groupNotification;
    }

    public static void showNotification(Context context, ScanMessage scanMessage, int state, int displayType) {
        // Building first is required, since the posts below read the static fields that this call
        // replaces.
        buildNotification(context, scanMessage, state, displayType);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
        // Example: count 3 with displayType 1 posts id 52135, count 3 with displayType 2 posts 52136, and count 0
        // posts 52137. A new result with the same id replaces the old one.
        if (state == 1 || state == 2) {
            notificationManager.notify(scanMessage.getCount() > 0 ? displayType == 1 ? 52135 : 52136 : 52137, foregroundNotification);
        } else if (state == 0) {
            // The scanning state is posted under id 30000, and only for a scan thread that
            // isStartByScan reports as started by a scan. Values of state other than 0, 1 or 2 build
            // the notification but post nothing.
            ServiceNotification4Ongoing.setType(ServiceNotification4Ongoing.NOTIFICATION_TYPE.SCANNING);
            ScanThread scanThread = ScanThread.getInstance();
            if (scanThread != null && scanThread.isStartByScan()) {
                notificationManager.notify(30000, getNotification(context));
            }
        }
    }
}
