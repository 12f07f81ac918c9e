package app.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import app.util2.PendingIntentFlags;

import com.pelsavio.tmmssuite.tracker.TrackedLauncher;

import resources.ColorRes;
import resources.DrawableIds;
import resources.ResourceIds;

public class AlertNotifier {
    /**
     * This also removes a BigTextNotifier notification, since both use id 32222.
     */
    public static void cancelNotification(Context context) {
        ((NotificationManager) context.getSystemService("notification")).cancel(32222);
    }

    /**
     * i from 0 to 4 selects one of five alert texts; any other value leaves the content text null
     * while the title is still set. Request code 3 keeps this PendingIntent apart from the other
     * notifiers'.
     */
    public static Notification buildAlertNotification(Context context, int i) {
        String string;
        if (i == 0) {
            string = context.getString(ResourceIds.firstAlertText);
        } else if (i == 1) {
            string = context.getString(ResourceIds.secondAlertText);
        } else if (i == 2) {
            string = context.getString(ResourceIds.thirdAlertText);
        } else if (i == 3) {
            string = context.getString(ResourceIds.fourthAlertText);
        } else if (i != 4) {
            string = null;
        } else {
            string = context.getString(ResourceIds.fifthAlertText);
        }
        Intent intent = new Intent(context, TrackedLauncher.class);
        intent.putExtra(TrackedLauncher.triggerKey, 6);
        intent.setFlags(335544320);
        String string2 = context.getString(ResourceIds.notificationTitle);
        PendingIntent activity = PendingIntent.getActivity(context, 3, intent, PendingIntentFlags.withImmutableFlag(134217728));
        Notification build = new NotificationCompat.Builder(context, "TMMS_NOTIFICATION_CHANNEL").setContentTitle(string2).setContentText(string).setTicker(string).setContentIntent(activity).setSmallIcon(DrawableIds.alertIcon).setWhen(System.currentTimeMillis()).setColor(context.getResources().getColor(ColorRes.notificationColor)).build();
        build.flags = 16;
        return build;
    }

    /**
     * The existing notification is cancelled first, so the new alert is posted fresh rather than
     * updating the one under id 32222.
     */
    public static void showAlertNotification(Context context, int i) {
        cancelNotification(context);
        ((NotificationManager) context.getSystemService("notification")).notify(32222, buildAlertNotification(context, i));
    }
}
