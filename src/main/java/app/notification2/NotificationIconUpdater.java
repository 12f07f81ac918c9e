package app.notification2;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.Icon;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.pelsavio.tmmssuite.core.app.BaseApplication;

import app.util2.LogTag;
import resources.DrawableIds;

/**
 * Brings the small icon of the application's posted status notifications up to the current
 * one: a notification still showing another icon of this package (one posted by an older
 * version, whose resource id has since changed) is posted again under its id and tag with the
 * current icon. The watchdog job runs it on each pass.
 */
public class NotificationIconUpdater {

    private static final String TAG = LogTag.buildTag(NotificationIconUpdater.class);

    private final Context context;

    public NotificationIconUpdater() {
        this(BaseApplication.getInstance());
    }

    public NotificationIconUpdater(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Returns how many notifications were posted again.
     */
    public int updateNotificationIcons() {
        NotificationManager ntfMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int updated = 0;
        for (StatusBarNotification sbn : ntfMgr.getActiveNotifications()) {
            Notification notification = sbn.getNotification();
            Icon icon = notification.getSmallIcon();
            if (icon == null || icon.getType() != Icon.TYPE_RESOURCE
                    || !context.getPackageName().equals(icon.getResPackage())
                    || icon.getResId() == DrawableIds.ic_notification_small) {
                continue;
            }
            Notification renewed = Notification.Builder.recoverBuilder(context, notification)
                    .setSmallIcon(DrawableIds.ic_notification_small)
                    .build();
            ntfMgr.notify(sbn.getTag(), sbn.getId(), renewed);
            updated++;
        }
        Log.d(TAG, "Notification icons updated: " + updated);
        return updated;
    }
}
