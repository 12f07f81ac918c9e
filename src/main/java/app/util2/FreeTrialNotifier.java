/*
 * Decides on each call whether a free-trial reminder is due and posts it under id 60000, which
 * cancelTrialNotification removes. showTrialNotification reads the services value, the current
 * Timing and the per-timing shown flags in LicensePreferences, and returns early on several
 * conditions. Otherwise it posts a notification that opens TrackedLauncher with the timing
 * attached. It then records that timing as notified, so a later call with the same timing posts
 * nothing.
 */
package app.util2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.pelsavio.tmmssuite.license.LicenseAdapter4KDDI.KDDIServices;
import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.license.LicenseUtil.Timing;
import com.pelsavio.tmmssuite.service.LicensePreferences;
import com.pelsavio.tmmssuite.tracker.TrackedLauncher;

import resources.ColorRes;
import resources.DrawableIds;
import resources.ResourceIds;

public class FreeTrialNotifier {
    public static final String TAG = LogTag.buildTag(FreeTrialNotifier.class);

    /**
     * Shows the notice due today, if any; the free-trial daily alarm checks again each day.
     */
    public static void schedule(Context context) {
        showTrialNotification(context);
    }

    public static void cancelTrialNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This must stay the same id 60000 that showTrialNotification passes to notify, or the
        // free-trial notice stays on screen.
        manager.cancel(60000);
    }

    /**
     * One day left has its own text. Two to seven days left share one text formatted with
     * daysFromActivation. The two after-expiry timings share another. Every other timing falls
     * back to the default text.
     */
    private static String getTrialNotificationText(Context context, Timing type, int daysFromActivation) {
        switch (type) {
            case DAY_1_BEFORE_EXPIRE:
                return context.getString(ResourceIds.freeTrialOneDayLeft);
            case DAY_2_BEFORE_EXPIRE:
            case DAY_3_BEFORE_EXPIRE:
            case DAY_4_BEFORE_EXPIRE:
            case DAY_5_BEFORE_EXPIRE:
            case DAY_6_BEFORE_EXPIRE:
            case DAY_7_BEFORE_EXPIRE:
                return context.getString(ResourceIds.freeTrialDaysLeft, daysFromActivation);
            case DAY_7_AFTER_EXPIRE:
            case DAY_14_AFTER_EXPIRE:
                return context.getString(ResourceIds.freeTrialAfterExpire);
            default:
                return context.getString(ResourceIds.freeTrialDefault);
        }
    }

    public static void showTrialNotification(Context context) {
        LicensePreferences licenseData = LicensePreferences.getInstance(context);

        // The value from getTimeSinceLastCheck is cast to int and used only as the format argument
        // of the two-to-seven-days text.
        int daysFromActivation = (int) LicenseManager.getTimeSinceLastCheck(context);

        Timing timing = LicenseManager.getTiming(context);
        Log.d(TAG, "Check free trial notification timing: " + timing.toString());

        // 1. Whether to display the notification or not
        if (LicenseManager.getServices(context) != KDDIServices.FREE_TRIAL
                || timing == Timing.NOT_NECESSARY // not necessary
                || licenseData.isNotifiedAlready(timing) // already shown
        ) {
            // Reached when the app is not on free trial, when the timing needs no notice, or when
            // markNotifiedAlready already recorded this timing after an earlier post.
            Log.d(TAG, "No need to show free trial notification");
            return;
        }

        // 2. User chose not to display the notification (not applied on 1 day before expire or once expired)
        if (timing != Timing.DAY_1_BEFORE_EXPIRE && !LicenseManager.isLicenseExpired(context)
                && licenseData.isFreeTrialNotShowReportDialog()) {
            // The user's opt-out counts only while the license is unexpired and the timing is not
            // one day before expiry, so those notices still appear for users who opted out.
            Log.d(TAG, "Do not show free trial notification since user required");
            return;
        }
        // DAY_0_AFTER_ACTIVATE passes the checks above but never gets a notification. Because it
        // is never marked as notified, each call rejects it again here.
        if (timing == Timing.DAY_0_AFTER_ACTIVATE) {
            Log.d(TAG, "Do not show free trial notification for this timing");
            return;
        }

        // FLAG_UPDATE_CURRENT makes a repeat post with request code 60000 refresh the extras, so
        // the launcher receives the current timing rather than an earlier one.
        int flags = PendingIntentFlags.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT);
        Log.d(TAG, "Show free trial notification");

        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // TrackedLauncher gets trigger value 15 and the Timing under
        // "free.trial.notification.timing". CLEAR_TOP with NEW_TASK brings an existing launcher
        // task forward instead of stacking a second copy.
        Intent launcherIntent = new Intent(context, TrackedLauncher.class)
                .putExtra(TrackedLauncher.triggerKey, 15)
                .putExtra("free.trial.notification.timing", timing)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 60000, launcherIntent, flags);

        Notification notification = new NotificationCompat.Builder(context, "TMMS_NOTIFICATION_CHANNEL")
                .setContentTitle(context.getString(ResourceIds.appName))
                .setContentText(getTrialNotificationText(context, timing, daysFromActivation))
                .setContentIntent(pendingIntent)
                .setSmallIcon(DrawableIds.notificationIcon)
                .setWhen(0L)
                .setColor(context.getResources().getColor(ColorRes.notificationColor))
                .setGroup(NotificationGroups.FREE_TRIAL_GROUP)
                .setOngoing(false)
                .setAutoCancel(true)
                .build();

        // The timing is marked only after notify returns, so if building or posting throws, the
        // same timing is tried again on the next call.
        mNM.notify(60000, notification);
        // Mark the timing that current notification should not display again
        licenseData.markNotifiedAlready(timing);
    }
}
