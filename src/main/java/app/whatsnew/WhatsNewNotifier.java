/*
 * Posts and removes the single What's New notification under the fixed id 60003. The show path
 * builds an auto-cancelling notification on the "TMMS_NOTIFICATION_CHANNEL" channel whose tap
 * opens TrackedLauncher, and the clear path cancels that same id. Both methods are
 * package-private, so only classes in this package, such as WhatsNewManager, reach them.
 */
package app.whatsnew;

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

public class WhatsNewNotifier {
    private static final String TAG = LogTag.buildTag(WhatsNewNotifier.class);

    void clearWhatsNewNotification(Context context) {
        Log.d(TAG, "Clear notification for what's new");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same id as notify below, so this removes the notification posted by the show
        // path; if none is posted, nothing happens.
        manager.cancel(60003);
    }

    void showWhatsNewNotification(@NonNull Context context) {
        // Checked again here, so no caller can post the notification while a license is active.
        if (LicenseManager.isLicenseActive(context)) {
            return;
        }
        Log.d(TAG, "Show notification for what's new");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(context, TrackedLauncher.class);
        intent.putExtra(TrackedLauncher.triggerKey, 19);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With a fixed request code and FLAG_UPDATE_CURRENT, a repeated show updates the existing
        // PendingIntent instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 60003, intent,
                PendingIntentFlags.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        Notification notification = new NotificationCompat.Builder(context, "TMMS_NOTIFICATION_CHANNEL")
                .setSmallIcon(DrawableIds.notificationIcon)
                .setContentTitle(context.getString(ResourceIds.whatsNewNotificationTitle))
                .setContentText(context.getString(ResourceIds.whatsNewNotificationText))
                .setColor(context.getResources().getColor(ColorRes.notificationColor))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setGroup(PrefKeys.whatsNewKey)
                .build();

        // Posting again under the same id replaces the earlier notification, so repeated calls
        // still show just one.
        manager.notify(60003, notification);
    }
}
