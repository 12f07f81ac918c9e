/*
 * Builds and posts a single alert notification under id 32222. Its text is picked by an integer
 * alert type, and tapping it opens TrackedLauncher with trigger value 6. showAlertNotification
 * cancels that id first and then posts a freshly built notification, so at most one alert is shown
 * at a time. cancelNotification can also be called alone to remove it.
 */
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
     * Removes whatever is posted under 32222. BigTextNotifier.showBigTextNotification also posts
     * under that id, so this clears its notification too.
     */
    public static void cancelNotification(Context context) {
        ((NotificationManager) context.getSystemService("notification")).cancel(32222);
    }

    /**
     * alertType from 0 to 4 selects one of five alert texts; any other value leaves the content text null
     * while the title is still set. Request code 3 keeps this PendingIntent apart from the other
     * notifiers'.
     */
    public static Notification buildAlertNotification(Context context, int alertType) {
        String text;
        if (alertType == 0) {
            text = context.getString(ResourceIds.firstAlertText);
        } else if (alertType == 1) {
            text = context.getString(ResourceIds.secondAlertText);
        } else if (alertType == 2) {
            text = context.getString(ResourceIds.thirdAlertText);
        } else if (alertType == 3) {
            text = context.getString(ResourceIds.fourthAlertText);
        } else if (alertType != 4) {
            text = null;
        } else {
            text = context.getString(ResourceIds.fifthAlertText);
        }
        Intent intent = new Intent(context, TrackedLauncher.class);
        intent.putExtra(TrackedLauncher.triggerKey, 6);
        intent.setFlags(335544320);
        String title = context.getString(ResourceIds.notificationTitle);
        PendingIntent activity = PendingIntent.getActivity(context, 3, intent, PendingIntentFlags.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        Notification notification = new NotificationCompat.Builder(context, "TMMS_NOTIFICATION_CHANNEL").setContentTitle(title).setContentText(text).setTicker(text).setContentIntent(activity).setSmallIcon(DrawableIds.alertIcon).setWhen(System.currentTimeMillis()).setColor(context.getResources().getColor(ColorRes.notificationColor)).build();
        // Assigning the flags replaces whatever the builder set with auto-cancel alone, so a tap
        // on the notification dismisses it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        return notification;
    }

    public static void showAlertNotification(Context context, int alertType) {
        // Cancelling first removes any earlier alert before the new one is posted under the same
        // id.
        cancelNotification(context);
        ((NotificationManager) context.getSystemService("notification")).notify(32222, buildAlertNotification(context, alertType));
    }
}
