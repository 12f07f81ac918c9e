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

/**
 * Both notifications are kept in static fields, so each build replaces the ones from the previous
 * call.
 */
public class ScanNotifier {
    public static Notification foregroundNotification;
    public static Notification groupNotification;

    public static void clearNotifications(Context context) {
        // The ongoing notification is rebuilt only when one of the two type updates returns true.
        if (ServiceNotification4Ongoing.updateType(ServiceNotification4Ongoing.NOTIFICATION_TYPE.SCANNING, true) || ServiceNotification4Ongoing.updateType(ServiceNotification4Ongoing.NOTIFICATION_TYPE.ONDEMAINSCAN, true)) {
            ServiceNotification4Ongoing.clearOngoingNotification(context);
            ServiceNotification4Ongoing.showOngoingNotification(context, 0);
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
        // These are the three ids showNotification uses for finished scans.
        notificationManager.cancel(52135);
        notificationManager.cancel(52136);
        notificationManager.cancel(52137);
    }

    /**
     * i selects the text: 0 means scanning, 1 means complete (the count is formatted in), and 2
     * means ended. Any other value leaves the title and text null. When i2 is 2, the alternate
     * texts are used.
     */
    private static void buildNotification(Context context, ScanMessage scanMessage, int i, int i2) {
        String string;
        String string2;
        Intent intent = new Intent(context, TrackedLauncher.class);
        intent.putExtra(TrackedLauncher.triggerKey, 8);
        intent.putExtra("display_type", i2);
        intent.setFlags(335544320);
        int i3 = 7;
        if (i == 0) {
            string = context.getString(ResourceIds.notificationTitle);
            if (i2 == 2) {
                string2 = context.getString(ResourceIds.scanningAltText);
            } else {
                string2 = context.getString(ResourceIds.scanningText);
            }
        } else if (i == 2) {
            string = context.getString(ResourceIds.notificationTitle);
            string2 = context.getString(ResourceIds.scanEndedText);
        } else if (i != 1) {
            string2 = null;
            string = null;
        } else {
            string = context.getString(ResourceIds.notificationTitle);
            if (i2 == 2) {
                string2 = context.getString(ResourceIds.scanCompleteAltText);
            } else {
                string2 = context.getString(ResourceIds.scanCompleteText);
                // The separate request code keeps this PendingIntent apart from the one using 7,
                // because extras such as display_type do not make PendingIntents distinct.
                i3 = 71;
            }
            if (string2 != null) {
                string2 = String.format(string2, Integer.valueOf(scanMessage.getCount()));
            } else {
                string2 = "" + scanMessage.getCount();
            }
        }
        // This extra is added for every state whenever the count is zero.
        if (scanMessage.getCount() == 0) {
            intent.putExtra("result_type", true);
        }
        PendingIntent activity = PendingIntent.getActivity(context, i3, intent, PendingIntentFlags.withImmutableFlag(134217728));
        Notification build = new NotificationCompat.Builder(context, "TMMS_NOTIFICATION_CHANNEL").setContentTitle(string).setContentText(string2).setTicker(string2).setContentIntent(activity).setSmallIcon(DrawableIds.notificationIcon).setWhen(System.currentTimeMillis()).setColor(context.getResources().getColor(ColorRes.notificationColor)).build();
        foregroundNotification = build;
        build.flags = 16;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "TMMS_NOTIFICATION_CHANNEL");
        builder.setSmallIcon(DrawableIds.groupNotificationIcon).setContentTitle(string).setContentText(string2).setContentIntent(activity).setWhen(System.currentTimeMillis()).setColor(context.getResources().getColor(ColorRes.groupNotificationColor));
        builder.setGroup(NotificationGroups.scanGroupKey);
        Notification build2 = builder.build();
        groupNotification = build2;
        build2.flags = 16;
    }

    public static Notification getNotification(Context context) {
        ScanThread scanThread;
        // If either notification is missing, the scan thread is asked for a progress update first.
        // The returned value is groupNotification as it stands after that call.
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

    public static void showNotification(Context context, ScanMessage scanMessage, int i, int i2) {
        buildNotification(context, scanMessage, i, i2);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
        // Example: count 3 with i2 1 posts id 52135, count 3 with i2 2 posts 52136, and count 0
        // posts 52137. A new result with the same id replaces the old one.
        if (i == 1 || i == 2) {
            notificationManager.notify(scanMessage.getCount() > 0 ? i2 == 1 ? 52135 : 52136 : 52137, foregroundNotification);
        } else if (i == 0) {
            // The scanning state is posted under id 30000, and only for a scan thread that
            // isStartByScan reports as started by a scan. Values of i other than 0, 1 or 2 build
            // the notification but post nothing.
            ServiceNotification4Ongoing.setType(ServiceNotification4Ongoing.NOTIFICATION_TYPE.SCANNING);
            ScanThread scanThread = ScanThread.getInstance();
            if (scanThread != null && scanThread.isStartByScan()) {
                notificationManager.notify(30000, getNotification(context));
            }
        }
    }
}
