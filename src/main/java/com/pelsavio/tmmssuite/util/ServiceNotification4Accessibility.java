/*
 * Manages one ongoing notification, id 34444, about browser accessibility being off while the
 * wrsStatus or pcStatus parental control preference is set. refreshNotification decides whether to
 * show it and with which text, showNotification builds it with a tap intent into TrackedLauncher
 * under trigger 12, and clearNotification removes it. On API 33 and later, dismissing the
 * notification sends a package-local broadcast that onReceive turns into another refresh. Every
 * broadcast onReceive accepts also re-evaluates the disabled-features notification.
 */
package com.pelsavio.tmmssuite.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.parentalcontrol.ParentalControlPrefs;
import app.util2.LogTag;
import app.util2.PendingIntentFlags;
import app.util2.PermissionHelper;
import app.util2.PrefKeys;

import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.tracker.FireBaseTracker;
import com.pelsavio.tmmssuite.tracker.TrackedLauncher;
import com.pelsavio.tmmssuite.wtp.browseroper.WTPService;

import resources.ColorRes;
import resources.DrawableIds;
import resources.ResourceIds;

public class ServiceNotification4Accessibility extends BroadcastReceiver {
    public static final String logTag = LogTag.buildTag(ServiceNotification4Accessibility.class);
    public static void clearNotification(Context context) {
        Log.d(logTag, "clear AccessibilityNotification");
        NotificationManager mNotifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This must be the same id that showNotification passes to notify, or the notification
        // stays.
        mNotifManager.cancel(34444);
    }

    public static boolean showNotification(Context context, int type) {
        Log.d(logTag, "show AccessibilityNotification");
        NotificationManager mNotifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(context, TrackedLauncher.class);
        intent.putExtra("showtype", type);
        // TrackedLauncher case 12 reads showtype: 1 opens the main entry, and anything else opens
        // the permission request screen.
        intent.putExtra(TrackedLauncher.triggerKey, 12);
        // NEW_TASK is needed because the activity is started from a notification rather than from
        // another activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 8 and FLAG_UPDATE_CURRENT, a repeat call updates the extras of the
        // existing PendingIntent, so the latest showtype wins.
        PendingIntent pIntent = PendingIntent.getActivity(context,
                8,
                intent,
                PendingIntentFlags.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));

        final String body;
        if (type == 1) {
            body = context.getString(ResourceIds.accessibilityServiceText);
        } else {
            body = context.getString(ResourceIds.accessibilityPermissionText,
                                     context.getString(ResourceIds.notificationTitle));
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "TMMS_NOTIFICATION_CHANNEL")
            .setContentTitle(context.getString(ResourceIds.notificationTitle))
            .setContentText(body)
            .setContentIntent(pIntent)
            .setSmallIcon(DrawableIds.notificationIcon)
            .setWhen(0)
            .setGroup(PrefKeys.accessibilityKey)
            .setColor(context.getResources().getColor(ColorRes.notificationColor))
            .setStyle(new NotificationCompat.BigTextStyle()
                .setBigContentTitle(context.getString(ResourceIds.notificationTitle))
                .bigText(body))
            .setOngoing(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Intent ai = new Intent("com.pelsavio.tmmssuite.ShowAccessibilityNotification");
            ai.setPackage(context.getPackageName());
            // The sending process id lets onReceive ignore copies of this broadcast that come from
            // another process.
            ai.putExtra("key.broadcast.sender.pid", android.os.Process.myPid());
            mBuilder.setDeleteIntent(PendingIntent.getBroadcast(
                context, 0, ai, PendingIntentFlags.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT)));
        }

        mNotifManager.notify(34444, mBuilder.build());
        return true;
    }

    public static void refreshNotification(Context context){
        final boolean ac_status = PermissionHelper.isBrowserAccessibilityEnabled();
        final boolean wrs_status = ParentalControlPrefs.getInstance().get(ParentalControlPrefs.wrsStatus);
        final boolean pc_status = ParentalControlPrefs.getInstance().get(ParentalControlPrefs.pcStatus);

        // Example: unlicensed, browser accessibility off and pcStatus true shows the notification;
        // turning accessibility on, or an active license, clears it instead.
        if (!LicenseManager.isLicenseActive(context) && !ac_status && (wrs_status || pc_status)) {
            // The service text (type 1) is used when WTPService reports itself enabled, and that
            // case is also logged as an accessibility issue.
            if (WTPService.isServiceEnabledWithLog(context)) {
                showNotification(context, 1);
                FireBaseTracker.getInstance(context).logA11yServiceIssue(context);
            } else {
                showNotification(context, 0);
            }
        } else {
            clearNotification(context);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(logTag, "onReceive " + intent.getAction());
        if (intent.hasExtra("key.broadcast.sender.pid")) {
            int senderPid = intent.getIntExtra("key.broadcast.sender.pid", -1);
            Log.d(logTag, "Sender pid is " + senderPid);
            // A value of -1 means the extra could not be read as an int, so only a real pid that
            // differs from this process is rejected.
            if (senderPid != -1 && android.os.Process.myPid() != senderPid) {
                Log.d(logTag, "Sender pid is not mine, ignore BrowserAccessibility broadcast");
                return;
            }
        }
        if (intent.getAction().equals("com.pelsavio.tmmssuite.ShowAccessibilityNotification")) {
            refreshNotification(context);
        }
        // Runs for every broadcast that passes the pid check, whatever its action.
        DisabledFeaturesNotificationVisibility.getInstance(context.getApplicationContext()).updateStatus();
    }
}
