package app.util2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * First set-up of the application: the notification channels every notification of the app is
 * posted to ("TMMS_NOTIFICATION_CHANNEL" for alerts and notices, "TMMS_ONGOING_NOTIFICATION_CHANNEL"
 * for the ongoing protection notice). Creating an existing channel again changes nothing.
 */
public final class AppInitializer {

    static final String CHANNEL = "TMMS_NOTIFICATION_CHANNEL";
    static final String ONGOING_CHANNEL = "TMMS_ONGOING_NOTIFICATION_CHANNEL";

    private AppInitializer() {
    }

    public static void init(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
        NotificationChannel ongoing = new NotificationChannel(
                ONGOING_CHANNEL, "Protection status", NotificationManager.IMPORTANCE_LOW);
        ongoing.setShowBadge(false);
        manager.createNotificationChannel(ongoing);
    }
}
