/*
 * Posts a monthly-report reminder under id 60002 when the services value is SMART_PASS and the
 * stored next monthly report time has been reached; cancelSmartPassNotification removes it by the
 * same id. Nothing is recorded after posting, so each call past the report time posts again and
 * replaces the earlier notification with that id.
 */
package app.util2;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.pelsavio.tmmssuite.license.LicenseAdapter4KDDI.KDDIServices;
import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.service.LicensePreferences;
import com.pelsavio.tmmssuite.tracker.TrackedLauncher;

import java.util.Date;

import resources.ColorRes;
import resources.DrawableIds;
import resources.ResourceIds;

public class SmartPassNotifier {
    public static void cancelSmartPassNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(60002);
    }

    public static void showSmartPassNotification(Context context) {
        if (!LicenseManager.getServices(context).equals(KDDIServices.SMART_PASS)) {
            return;
        }

        // A stored time equal to or earlier than now lets the notice through; a future time blocks
        // it.
        if (LicensePreferences.getInstance(context).getNextMonthlyReportTime() > new Date().getTime()) {
            return;
        }

        // Tapping opens TrackedLauncher with trigger value 16. Request code 60002 with
        // FLAG_UPDATE_CURRENT reuses one pending intent across posts.
        Intent intent = new Intent(context, TrackedLauncher.class);
        intent.putExtra(TrackedLauncher.triggerKey, 16);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        int immutableFlag = PendingIntentFlags.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 60002, intent, immutableFlag);
        // The ticker and the content text are the same string, each formatted with the app name.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "TMMS_NOTIFICATION_CHANNEL")
                .setSmallIcon(DrawableIds.notificationIcon)
                .setTicker(context.getString(ResourceIds.smartPassReportText, context.getString(ResourceIds.appName)))
                .setContentTitle(context.getString(ResourceIds.smartPassReportTitle))
                .setContentText(context.getString(ResourceIds.smartPassReportText, context.getString(ResourceIds.appName)))
                .setWhen(0L)
                .setContentIntent(pendingIntent)
                .setOngoing(false)
                .setAutoCancel(true)
                .setGroup(NotificationGroups.SMART_PASS_GROUP)
                .setColor(context.getResources().getColor(ColorRes.notificationColor));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(60002, notificationBuilder.build());
    }
}
