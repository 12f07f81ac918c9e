/*
 * Reacts to licence registration and free-trial result broadcasts by updating notifications and
 * services. Registration success shows the ongoing notification, cancels the trial notice and
 * starts services through TmmsBootReceiver.initService. Licence failures and free-trial results
 * run refreshAfterLicense when LicenseManager.isLicenseActive returns true. Otherwise, a
 * free-trial result shows the ongoing notification and, on trial registration success, records the
 * trial start. Every received action, matched or not, ends with an activity refresh and a user
 * property update.
 */
package com.pelsavio.tmmssuite.consumer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.service.ECScheduler;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.tracker.FireBaseTracker;
import com.pelsavio.tmmssuite.util.DisabledFeaturesNotificationVisibility;
import com.pelsavio.tmmssuite.util.ExpiredNotification;
import com.pelsavio.tmmssuite.util.ServiceNotification4Accessibility;
import com.pelsavio.tmmssuite.util.ServiceNotification4Ongoing;

import app.analytics.UserPropertyBuilder;
import app.util2.ActivityHelper;
import app.util2.FreeTrialNotifier;
import app.util2.LogTag;
import app.util2.NotificationCanceller;
import app.util2.SmartPassNotifier;
import app.whatsnew.WhatsNewManager;

public class GetLicenseBroadcastReceiver extends BroadcastReceiver {

    private static final String logTag = LogTag.buildTag(GetLicenseBroadcastReceiver.class);

    /**
     * Runs when isLicenseActive returns true. It disables the threat scan modules, cancels several
     * notifications, refreshes the disabled-features status, shows the expired notification with 0
     * and clears the what's-new notification.
     */
    void refreshAfterLicense(Context context) {
        LicenseManager.disableThreatScanModules(context);
        NotificationCanceller.cancelNotification(context);
        ServiceNotification4Accessibility.clearNotification(context);
        DisabledFeaturesNotificationVisibility.getInstance(context).updateStatus();
        SmartPassNotifier.cancelSmartPassNotification(context);
        ExpiredNotification.showExpiredNotification(context, 0);
        (new WhatsNewManager(context)).clearNotification();
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.pelsavio.tmmssuite.RegistrationRobin.succ")) {
            ServiceNotification4Ongoing.showOngoingNotification(context, 0);
            FreeTrialNotifier.cancelTrialNotification(context);
            TmmsBootReceiver.initService(
                context.getApplicationContext(),
                NetworkJobManager.getInstance(context)
            );

        } else if (intent.getAction().equals("com.pelsavio.tmmssuite.GetLicenseRobin.fail") ||
            intent.getAction().equals("com.pelsavio.tmmssuite.GetLicenseRobin.erro")) {
            /*
                If getting the license failed, check whether
                the previous license is still active.
             */
            if (LicenseManager.isLicenseActive(context)) {
                refreshAfterLicense(context);
            }

        } else if (intent.getAction().equals("com.pelsavio.tmmssuite.FreeTrialRegistrationRequest.succ") ||
            intent.getAction().equals("com.pelsavio.tmmssuite.FreeTrialRegistrationRequest.erro") ||
            intent.getAction().equals("com.pelsavio.tmmssuite.GetLicenseFreeTrialRequest.succ") ||
            intent.getAction().equals("com.pelsavio.tmmssuite.GetLicenseFreeTrialRequest.erro")) {
            if (LicenseManager.isLicenseActive(context)) {
                refreshAfterLicense(context);
            } else {
                // Reached only when isLicenseActive returns false for one of the four free-trial
                // actions.
                ServiceNotification4Ongoing.showOngoingNotification(context, 0);

                // success to register as trial
                if (intent.getAction().equals("com.pelsavio.tmmssuite.FreeTrialRegistrationRequest.succ")) {
                    // The trial start event carries a time that ECScheduler.formatTime builds from
                    // the stored licence key.
                    String expireAtTime = ECScheduler.formatTime(LicenseManager.getLicenseKey(context));
                    FireBaseTracker.getInstance(context).logFreeTrialStarted(expireAtTime);
                }
            }

            // Shown after either branch, for all four free-trial actions.
            FreeTrialNotifier.showTrialNotification(context);
        }
        // Runs for every action, including ones that no branch above matched.
        ActivityHelper.refresh(context);
        UserPropertyBuilder.trackUserProperties(context);
    }
}
