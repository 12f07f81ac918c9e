/*
 * Removes the notification posted under id 50000, if one is showing.
 */
package app.util2;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationCanceller {
    public static void cancelNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(50000);
    }
}
