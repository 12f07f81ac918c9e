/*
 * Starts and reschedules background work after boot and after time, time zone or locale changes,
 * once the EULA has been accepted. onReceive resets alarms or scheduled work, sends the monthly
 * report start for SMART_PASS licences on boot, pulls a future schedule start date back to today
 * and calls initService. GetLicenseBroadcastReceiver also calls initService. initService shows a
 * notification after one second and may queue a TmmsSuiteService job. Each received intent that
 * passes the EULA and job manager checks ends by queueing a retry reschedule request to
 * NetworkCommunicationService.
 */
package com.pelsavio.tmmssuite.consumer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import update.UpdateManager;

import com.pelsavio.tmmssuite.antimalware.update.UpdatePatternService;
import com.pelsavio.tmmssuite.background.work.AlarmBroadcastWork;
import com.pelsavio.tmmssuite.featurecontrol.FeatureController;
import com.pelsavio.tmmssuite.license.LicenseAdapter4KDDI;
import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.service.LicensePreferences;
import com.pelsavio.tmmssuite.service.MonthlyReportEventReceiver;
import com.pelsavio.tmmssuite.service.NetworkCommunicationService;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.ServiceConstants;
import com.pelsavio.tmmssuite.service.TmmsSuiteService;
import com.pelsavio.tmmssuite.util.DisabledFeaturesNotificationVisibility;
import com.pelsavio.tmmssuite.util.ExpiredNotification;
import com.pelsavio.tmmssuite.util.ServiceNotification4Ongoing;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import alarm.ConnectivityNotifier;
import app.util2.LogTag;
import constraints.GlobalConstraints;
import app.prefs2.ScanPrefs;
import app.whatsnew.WhatsNewManager;

public class TmmsBootReceiver extends BroadcastReceiver {
    final static String logTag = LogTag.buildTag(TmmsBootReceiver.class);
    NetworkJobManager jobManager;
    /**
     * Created when the class loads, so its posts run on the looper of the thread that loaded it.
     */
    private static final Handler handler = new Handler();

    public static void initService(final Context context, NetworkJobManager jobMgr) {

        Log.d(logTag, "start to initService");
        // Nothing happens without a job manager or before the EULA is accepted.
        if (jobMgr != null && LicensePreferences.getInstance(context).isEulaAccepted()) {
            ScanPrefs.init(context);
            // Runs one second later. It shows the expired notification when isLicenseActive is
            // true; otherwise it shows the ongoing notification plus the what's-new notification
            // if needed.
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (LicenseManager.isLicenseActive(context)) {
                        ExpiredNotification.showExpiredNotification(context, 0);
                    } else {
                        ServiceNotification4Ongoing.showOngoingNotification(context, 0);
                        WhatsNewManager whatsNewManager = new WhatsNewManager(context);
                        whatsNewManager.showNotificationIfNeeded();
                    }
                }
            }, 1000);

            GlobalConstraints.init(context);
            // Only a low level of 1 queues the TmmsSuiteService job, with the AntiSpamCommand
            // extra set to -1.
            if (GlobalConstraints.getLowLevel() == 1) {
                Intent intent = new Intent(context, TmmsSuiteService.class);
                intent.putExtra("AntiSpamCommand", -1);
                TmmsSuiteService.enqueueJob(context, intent);
            }
        }
    }

    public static void registerUpdateAlarm(Context context, NetworkJobManager jobMgr) {

        Log.d(logTag, "start to registerUpdateAlarm");
        // The alarm is set only while the job manager reports no licence, threat scan is enabled
        // and ConnectivityNotifier says an alarm is due; setAlarm is passed false.
        if (jobMgr != null && !jobMgr.hasLicense()) {
            boolean isThreatScan = FeatureController.isFeatureEnabled(context, FeatureController.Feature.THREAT_SCAN);
            boolean isUpdate = ConnectivityNotifier.shouldSetAlarm(context);

            if (isThreatScan && isUpdate) {
                ConnectivityNotifier.setAlarm(context, false);
            } else {
                Log.d(logTag, "do not register alarm to do update: isThreatScanEnable = " + isThreatScan + ", shouldSetAlarm = " + isUpdate);
            }

        }
    }

    public static void sendMonthlyReportInit(Context context) {

        // Only SMART_PASS licences get the explicit broadcast to MonthlyReportEventReceiver.
        if (LicenseManager.getServices(context).equals(LicenseAdapter4KDDI.KDDIServices.SMART_PASS)) {
            Intent siMR = new Intent("com.pelsavio.tmms.mr.init");
            siMR.setClass(context.getApplicationContext(), MonthlyReportEventReceiver.class);
            context.sendBroadcast(siMR);
        }

    }

    /**
     * Starts the monthly report schedule of a SMART_PASS licence.
     */
    public static void scheduleSmartPass(Context context) {
        sendMonthlyReportInit(context.getApplicationContext());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(logTag, "onReceive_consumer");

        if (!LicensePreferences.getInstance(context).isEulaAccepted()) {
            return;
        }

        Log.d(logTag, intent.getAction());

        // Both the EULA check and a null job manager end the handling early, before the final
        // retry reschedule is queued.
        jobManager = NetworkJobManager.getInstance(context);
        if (jobManager == null)
            return;

        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) ||
                intent.getAction().equals(Intent.ACTION_TIME_CHANGED) ||
                intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED) ||
                intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
            // On Android 12 and later, scheduled work is rescheduled for time, zone and locale
            // changes but not for boot. Older versions register the update alarm for all four
            // actions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (!intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                    AlarmBroadcastWork.rescheduleAll(context);
                }
            } else {
                registerUpdateAlarm(context, jobManager);
            }

            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                if (LicenseManager.getServices(context).equals(LicenseAdapter4KDDI.KDDIServices.SMART_PASS)) {
                    sendMonthlyReportInit(context.getApplicationContext());
                }
            }

            ScanPrefs.init(context);

            // If the stored schedule start date lies in the future, reset it to today.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date scheduleStartDate = sdf.parse(ScanPrefs.getScheduleStartDate());
                Date now = new Date();
                if (scheduleStartDate.getTime() > now.getTime()) {
                    ScanPrefs.setScheduleStartDate(UpdateManager.getTodayDate());
                    UpdatePatternService.updateNextScheduleTime(context);
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (!LicenseManager.isLicenseActive(context)) {
                // Boot is skipped here because the block below calls initService for boot, so it
                // does not run twice.
                if (!intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
                    initService(context.getApplicationContext(), jobManager);
            }
        }

        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Log.d(logTag, "start Service_consumer");

            initService(context.getApplicationContext(), jobManager);
            DisabledFeaturesNotificationVisibility.getInstance(context).updateStatus();
        }
        // Runs for every action that got past the checks above, including ones that neither block
        // matched.
        ServiceConstants.loadResourceStrings(context);
        /*
         * Ask the communication service to reschedule pending retry jobs.
         */
        Intent emptyIntent = new Intent();
        emptyIntent.setAction("com.pelsavio.tmmssuite.reschedule.retry.jobs.on.boot");
        NetworkCommunicationService.enqueue(context, emptyIntent);
    }
}
