/*
 * Posts scan notifications that open TrackedLauncher with trigger value 2. notifyScanStarted puts
 * an ongoing scanning notice in the shared slot 30000 and records the SCANNING type in
 * ServiceNotification4Ongoing. showBigTextNotification posts an expandable result under 32222. The
 * SCANNING type acts as a gate between the two, since no result is posted while
 * ServiceNotification4Ongoing reports a scan in progress.
 */
package app.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import app.prefs2.AppPrefs;
import app.realtime.ScanThread;
import app.util2.PendingIntentFlags;

import com.pelsavio.tmmssuite.tracker.TrackedLauncher;
import com.pelsavio.tmmssuite.util.ServiceNotification4Ongoing;

import scan.ScanMessage;

import resources.ColorRes;
import resources.DrawableIds;
import resources.ResourceIds;

public class BigTextNotifier {
    public static void clearNotification(Context context) {
    }

    /**
     * Shows the scanning state of a realtime scan under id 30000, the ongoing slot, and marks the
     * slot SCANNING so the ongoing and expired notifications stay away until
     * ExpiredNotification.cancel ends it. Nothing is posted while a scan already holds the slot.
     */
    public static void notifyScanStarted(Context context) {
        if (ServiceNotification4Ongoing.isScanning() || ScanThread.isScanning()) {
            return;
        }
        ServiceNotification4Ongoing.setType(ServiceNotification4Ongoing.NOTIFICATION_TYPE.SCANNING);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
        Intent intent = new Intent(context, TrackedLauncher.class);
        intent.putExtra(TrackedLauncher.triggerKey, 2);
        intent.setFlags(335544320);
        // Request code 4 and the TrackedLauncher target are shared with showBigTextNotification,
        // so with FLAG_UPDATE_CURRENT the two calls yield the same PendingIntent and the later
        // call's extras replace the earlier ones.
        PendingIntent activity = PendingIntent.getActivity(context, 4, intent, PendingIntentFlags.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        String text = context.getString(ResourceIds.scanningText);
        // setOngoing keeps the user from swiping this away; it stays until id 30000 is cancelled
        // or replaced.
        notificationManager.notify(30000, new NotificationCompat.Builder(context, "TMMS_NOTIFICATION_CHANNEL").setContentTitle(context.getString(ResourceIds.notificationTitle)).setContentText(text).setTicker(text).setContentIntent(activity).setSmallIcon(DrawableIds.notificationIcon).setColor(context.getResources().getColor(ColorRes.notificationColor)).setWhen(System.currentTimeMillis()).setOngoing(true).build());
    }

    public static void showBigTextNotification(Context context, ScanMessage scanMessage) {
        if (!ServiceNotification4Ongoing.isScanning()) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
            Intent intent = new Intent(context, TrackedLauncher.class);
            intent.putExtra(TrackedLauncher.triggerKey, 2);
            intent.setFlags(335544320);
            // The buffer stays empty for a handled message, so the notification then carries the
            // title with empty text and no extra target.
            StringBuffer stringBuffer = new StringBuffer();
            if (!scanMessage.isHandled()) {
                // Realtime scans and other scans use different templates, and each template gets
                // the message detail through String.format.
                stringBuffer.append(String.format(context.getString(AppPrefs.getInstance(context.getApplicationContext()).isRtScan() ? ResourceIds.realtimeScanAlertText : ResourceIds.scanAlertText), scanMessage.getDetail()));
                intent.putExtra("NOTIFICATION_TARGET", "com.pelsavio.tmmssuite.consumer.main.ui.TmmsSuiteComMainEntry");
            }
            PendingIntent activity = PendingIntent.getActivity(context, 4, intent, PendingIntentFlags.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
            // Id 32222 is the same one AlertNotifier uses, so this result replaces a showing
            // alert, and cancelNotification there removes it. The big text style shows the full
            // message when the notification is expanded.
            notificationManager.notify(32222, new NotificationCompat.BigTextStyle(new NotificationCompat.Builder(context, "TMMS_NOTIFICATION_CHANNEL").setContentTitle(context.getString(ResourceIds.notificationTitle)).setContentText(stringBuffer.toString()).setTicker(stringBuffer.toString()).setContentIntent(activity).setSmallIcon(DrawableIds.notificationIcon).setColor(context.getResources().getColor(ColorRes.notificationColor)).setWhen(System.currentTimeMillis())).bigText(stringBuffer.toString()).build());
        }
    }
}
