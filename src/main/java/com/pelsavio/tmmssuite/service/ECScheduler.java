/*
 * Arms, cancels and handles the periodic license check and the free-trial alarms, and runs each
 * check when its alarm comes back as queued work. The static methods arm or cancel alarms: on
 * Android 12 and later through AlarmBroadcastWork, below that as exact AlarmManager broadcasts to
 * the given receiver, and ECSchedulerAlarmReceiver enqueues those intents back here. handleIntent
 * then dispatches on the action: setting the weekly check picks a random time of day, a due check
 * starts a license or market-registration job through NetworkJobManager, and the free-trial
 * actions start registration. The next and last check times, the retry state and the daily
 * free-trial time live in AppPreferences, and the random daily offset lives in its own
 * SharedPreferences file, so they outlive the process.
 */
package com.pelsavio.tmmssuite.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.license.LicenseAdapter4KDDI;
import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.license.LicenseUtil;

import app.util2.FreeTrialNotifier;
import app.util2.SmartPassNotifier;

import app.util2.PendingIntentFlags;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

public class ECScheduler extends JobIntentService {
   public static final String TAG;
   /**
    * Static, so it is shared by every instance; holds the ID of the last job started by
    * handleLicenseCheck.
    */
   public static String currentJobId;
   private NetworkJobManager jobManager;
   /**
    * Half-width of the window around the free-trial check time in which the daily alarm is
    * skipped: 60000 ms, one minute either side.
    */
   private static long alarmProximityMillis;
   private long weekIntervalMillis;
   private long minRandomDelayMillis;
   private long maxRandomDelayMillis;
   private int randomRange;

   static {
      TAG = ServiceConstants.getLogTag(ECScheduler.class);
      currentJobId = "";
      alarmProximityMillis = 60000L;
   }

   public ECScheduler() {
      // 1000 * 60 * 60 * 24 * 7 = 604800000 ms, which still fits in an int before the cast.
      this.weekIntervalMillis = (long)((1000 * 60) * 60 * 24 * 7);
      this.jobManager = null;
      this.minRandomDelayMillis = 3600000L;
      this.maxRandomDelayMillis = 18000000L;
      // The char literal is 65535, the number of steps between the one-hour minimum and five-hour
      // maximum delays set above.
      this.randomRange = '\uffff';
   }

   /**
    * Request code 0 with the same receiver and actions as setExactAlarm yields matching
    * PendingIntents, so cancel removes the alarms armed by setFreeTrialAlarms; the stored daily
    * alarm time is left as it is.
    */
   public static void cancelFreeTrialAlarms(Context ctx) {
      int requestCode = 0;

      /**
      Android 12 (S) 及以上通过 AlarmBroadcastWork 取消；更低版本取消 AlarmManager 中的闹钟。
      */
      if (android.os.Build.VERSION.SDK_INT >= 31) {
         com.pelsavio.tmmssuite.background.work.AlarmBroadcastWork.cancel(ctx, "tmms.check.free.trial.daily.alarm.came");
         com.pelsavio.tmmssuite.background.work.AlarmBroadcastWork.cancel(ctx, "tmms.check.free.trial.deactivate.alarm.came");
      } else {
         AlarmManager alarmMgr = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
         Intent intent = new Intent(ctx, ECSchedulerAlarmReceiver.class);
         intent.setAction("tmms.check.free.trial.deactivate.alarm.came");
         PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, requestCode, intent, PendingIntentFlags.withImmutableFlag(134217728));
         alarmMgr.cancel(pendingIntent);

         // The same Intent is reused with a new action, and PendingIntents are matched by action,
         // so this one targets the daily alarm rather than the deactivate one.
         intent.setAction("tmms.check.free.trial.daily.alarm.came");
         pendingIntent = PendingIntent.getBroadcast(ctx, requestCode, intent, PendingIntentFlags.withImmutableFlag(134217728));
         alarmMgr.cancel(pendingIntent);
      }
   }

   /**
    * Targets a service PendingIntent aimed at ECScheduler itself, unlike the broadcast ones made
    * by setExactAlarm; FLAG_NO_CREATE makes getService return null when none exists, so nothing is
    * created just to be cancelled.
    */
   public static void cancelLegacyAlarm(Context applicationContext) {
      int requestCode = 0;
      Intent intent = new Intent(applicationContext, ECScheduler.class);
      intent.setAction("tmms.check.license.alarm.came");
      PendingIntent pendingIntent = PendingIntent.getService(applicationContext, requestCode, intent, PendingIntentFlags.withImmutableFlag(PendingIntent.FLAG_NO_CREATE));
      if (pendingIntent != null) {
         Log.d(TAG, "Cancel schedule EC alarm set by older than v3.4.0");
         AlarmManager alarmMgr = (AlarmManager)applicationContext.getSystemService(Context.ALARM_SERVICE);
         alarmMgr.cancel(pendingIntent);
      }
   }

   public static void cancelLicenseCheck(Context ctx) {
      /**
      Android 12 (S) 及以上取消已安排的 AlarmBroadcastWork；更低版本取消 AlarmManager 中的闹钟。
      */
      if (android.os.Build.VERSION.SDK_INT >= 31) {
         com.pelsavio.tmmssuite.background.work.AlarmBroadcastWork.cancel(ctx, "tmms.check.license.alarm.came");
         Log.d(TAG, "(CANCEL) Next schedule EC work is cancelled");
      } else {
         Intent intent = new Intent(ctx, ECSchedulerAlarmReceiver.class);
         intent.setAction("tmms.check.license.alarm.came");
         int requestCode = 0;
         PendingIntent pendingIntent = PendingIntent.getBroadcast(
                 ctx, requestCode, intent, PendingIntentFlags.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
         if (pendingIntent != null) {
            Log.d(TAG, "(CANCEL) Next schedule EC alarm is cancelled");
            AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            alarmMgr.cancel(pendingIntent);
         }
      }

      // A next time of 0 is always in the past, so the next scheduleLicenseCheck takes the buffer
      // path and arms a check 5 to 9 minutes ahead.
      AppPreferences prefStorage = AppPreferences.getInstance(ctx);
      prefStorage.setAuspassNextScheduleEcTime(0L);
      prefStorage.setAuspassLastScheduleEcTime(-1L);
   }

   /**
    * Re-arms the check from stored state: while retrying, the retry action goes to
    * ECErrorProcessor; otherwise the retry count is reset to 1 and the regular action goes to
    * ECSchedulerAlarmReceiver.
    */
   public static void scheduleLicenseCheck(Context ctx) {
      AppPreferences prefStorage = AppPreferences.getInstance(ctx);
      long currentTime = (new Date()).getTime();
      long nextScheduleTime = prefStorage.getAuspassNextScheduleEcTime();
      String action = null;
      Class<?> receiver = null;
      if(prefStorage.isAuspassScheduleEcRetrying()) {
         Log.d(TAG, "Set retry license check alarm, current retry count is " + prefStorage.getAuspassScheduleEcRetryCount());
         action = "tmms.retry.check.license.alarm.came";
         receiver = com.pelsavio.tmmssuite.service.ECErrorProcessor.class;
      } else {
         Log.d(TAG, "Set regular license check alarm");
         prefStorage.setAuspassScheduleEcRetryCount(1);
         action = "tmms.check.license.alarm.came";
         receiver = com.pelsavio.tmmssuite.service.ECSchedulerAlarmReceiver.class;
      }

      // A stored time in the past, including 0 after cancelLicenseCheck, is replaced by now plus 5
      // to 9 minutes rather than fired at once; a future time is re-armed unchanged.
      if(nextScheduleTime < currentTime) {
         Log.d(TAG, "Next schedule EC time was ALREADY passed.");
         setBufferTimeAlarm(ctx, receiver, action);
      } else {
         Log.d(TAG, "Next schedule EC alarm is NOT come yet.");
         setNextScheduleAlarm(ctx, receiver, action);
      }

   }

   /**
    * Returns today at 00:00:01 local time plus an offset of one to five hours. The offset is kept
    * in RANDOM_EC_TIME_PREF so later calls reuse the same time of day; a stored 0 counts as none,
    * and no generated value can be 0 since the minimum is one hour.
    */
   private long generateRandomCheckTime(boolean forceRegenerate) {
      long ret = 0L;
      long random = 0L;
       /**
        * 随机数首次生成时，将当前生成的随机数放在SharedPreferences
        */
      Calendar todayDate = Calendar.getInstance();
      todayDate.set(todayDate.get(Calendar.YEAR), todayDate.get(Calendar.MONTH), todayDate.get(Calendar.DATE), 0, 0, 1);
      long currentMillis = todayDate.getTimeInMillis();
       /**
        * 尝试获取SharedPreferences中是否已经存储该值
        */
      SharedPreferences settings = this.getApplicationContext().getSharedPreferences("RANDOM_EC_TIME_PREF", 0);
      long offset = 0L;
      if((offset = settings.getLong("RANDOM_EC_TIME_KEY", 0)) != 0 && !forceRegenerate) {
         ret = currentMillis + offset;
      } else {
         Random ran = new Random();
         int factor = 0;
         factor = ran.nextInt(this.randomRange);
         // Integer division: (18000000 - 3600000) / 65535 = 219 ms per step, so factor 0 gives
         // 3600000 ms and the largest factor, 65534, gives 3600000 + 65534 * 219 = 17951946 ms,
         // just under five hours.
         long dayMillis = (this.maxRandomDelayMillis - this.minRandomDelayMillis) / this.randomRange;
         random = this.minRandomDelayMillis + (long)factor*dayMillis;
         ret = currentMillis + random;
         settings.edit().putLong("RANDOM_EC_TIME_KEY",random).commit();
      }

      Log.d(TAG," (CURRENT) generated RANDOM license check time: " + formatTime(ret));
      return ret;
   }

   /**
    * Whole minutes from 5 to 9: 5 + 5 * Math.random() lies in [5, 10) and longValue truncates, so
    * 9.97 becomes 9 and gives 540000 ms.
    */
   private static long randomBufferMillis() {
      long ret = 0L;
      double rmin = 5.0D;
      double rmax = 10.0D;
      double d = rmin + (rmax-rmin)*Math.random();
      Double dd = Double.valueOf(d);
      ret = dd.longValue();
      ret *= 60L;
      ret *= 1000L;
      return ret;
   }

   public static long getNextRetryDelay(Context context) {
      AppPreferences prfStorage = AppPreferences.getInstance(context);
      return prfStorage.getNextRetryDelay();
   }

   /**
    * Renders in fixed GMT+09:00 whatever the device zone, to the minute; 0 formats as
    * 1970-01-01T09:00.
    */
   public static String formatTime(long time) {
      String ret = null;
      Date date = new Date(time);
      DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
      TimeZone tz = TimeZone.getTimeZone("GMT+09:00");
      format.setTimeZone(tz);
      ret = format.format(date);
      return ret;
   }

   /**
    * A time kept as epoch milliseconds in text, such as the license key; the text itself when it
    * is not numeric.
    */
   public static String formatTime(String time) {
      if (!LicenseUtil.isNumeric(time)) {
         return String.valueOf(time);
      }
      return formatTime(Long.parseLong(time));
   }

   public static String getFormattedTime(long time) {
      return formatTime(time);
   }

   /**
    * The weekly license check of a SmartPass or unlicensed device.
    */
   public static void scheduleDefault(Context ctx) {
      scheduleLicenseCheck(ctx);
   }

   /**
    * Has no effect unless the current service is FREE_TRIAL, which setFreeTrialAlarms checks
    * first.
    */
   public static void scheduleFreeTrial(Context ctx) {
      setFreeTrialAlarms(ctx);
   }

   /**
    * After an app update the alarms of the older version are dropped and the current service's
    * ones armed again.
    */
   public static void rescheduleAfterUpdate(Context ctx) {
      cancelLegacyAlarm(ctx.getApplicationContext());
      if (LicenseManager.getServices(ctx) == LicenseAdapter4KDDI.KDDIServices.FREE_TRIAL) {
         setFreeTrialAlarms(ctx);
      } else if (LicenseManager.getServices(ctx) == LicenseAdapter4KDDI.KDDIServices.SMART_PASS) {
         scheduleLicenseCheck(ctx);
      }
   }

   /**
    * cancelLicenseCheck also resets the stored next and last check times; the stored free-trial
    * daily time is not touched.
    */
   public static void cancelSchedules(Context ctx) {
      cancelLicenseCheck(ctx);
      cancelFreeTrialAlarms(ctx);
   }

   /**
    * Clears the free-trial and SmartPass notices.
    */
   public static void cancelNotifications(Context ctx) {
      FreeTrialNotifier.cancelTrialNotification(ctx);
      SmartPassNotifier.cancelSmartPassNotification(ctx);
   }

   /**
    * Reads through the application singleton, so it needs no Context argument.
    */
   public static long getDeactivateTime() {
      BaseApplication app = BaseApplication.getInstance();
      return AppPreferences.getInstance(app.getApplicationContext()).getDeactivateTime();
   }

   /**
    * Arms the given receiver and action 5 to 9 minutes from now and stores that as the next check
    * time, so the due test in handleLicenseCheck passes when it fires.
    */
   private static void setBufferTimeAlarm(Context ctx, Class<?> receiver, String action) {
      Intent intent = new Intent(ctx, receiver);
      intent.setAction(action);
      long time = (new Date()).getTime();
      long bufferMS = randomBufferMillis();
      time += bufferMS;
      setExactAlarm(ctx, time, intent);
      AppPreferences.getInstance(ctx).setAuspassNextScheduleEcTime(time);
      Log.d(TAG, "(RESET) setBufferTimeAlarm: Next schedule EC alarm is reset to: " + formatTime(time));
   }

   /**
    * delay is an absolute time from generateRandomCheckTime, not a duration: the alarm fires one
    * week after it, that later time becomes the next check time, and delay becomes the last one.
    * With today 00:00:01 plus two hours, it fires seven days later at 02:00:01.
    */
   private void setFutureLicenseAlarm(long delay) {
      Context ctx = this.getApplicationContext();
      Intent intent = new Intent(ctx, ECSchedulerAlarmReceiver.class);
      intent.setAction("tmms.check.license.alarm.came");
      long time = delay + this.weekIntervalMillis;
      setExactAlarm(ctx, time, intent);
      AppPreferences ps = AppPreferences.getInstance(ctx);
      ps.setAuspassNextScheduleEcTime(time);
      ps.setAuspassLastScheduleEcTime(delay);
      Log.d(TAG, " (FUTURE) the license check alarm is set to: " + formatTime(delay + this.weekIntervalMillis));
   }

   /**
    * Every alarm goes through here. Below Android 12, request code 0 is shared, so PendingIntents
    * differ only by the Intent's action and component: arming the same action again updates the
    * existing PendingIntent, and AlarmManager replaces its earlier alarm. RTC_WAKEUP with
    * setExactAndAllowWhileIdle wakes the device and fires even when it is idle.
    */
   static void setExactAlarm(Context ctx, long timePointMillis, Intent intent) {
      /**
      Android 12 (S) 起交由 AlarmBroadcastWork 安排；更低版本使用 AlarmManager 精确闹钟。
      */
      if (android.os.Build.VERSION.SDK_INT >= 31) {
         com.pelsavio.tmmssuite.background.work.AlarmBroadcastWork.schedule(ctx.getApplicationContext(), timePointMillis, intent);
         return;
      }
      int requestCode = 0;
      PendingIntent pi = PendingIntent.getBroadcast(
            ctx.getApplicationContext(), requestCode, intent, PendingIntentFlags.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
      AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
      alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timePointMillis, pi);
   }

   /**
    * Only for FREE_TRIAL. While the license is not expired, arms a deactivate alarm at the license
    * check time, then arms a daily alarm at the time of day taken from the license key read as
    * epoch milliseconds.
    */
   public static void setFreeTrialAlarms(Context ctx) {
      if(!LicenseManager.getServices(ctx).equals(LicenseAdapter4KDDI.KDDIServices.FREE_TRIAL)) {
         return;
      }

      long checkLicTime = LicenseManager.getCheckTime(ctx);
      if(!LicenseManager.isLicenseExpired(ctx)) {
         Intent intent = new Intent(ctx, ECSchedulerAlarmReceiver.class);
         intent.setAction("tmms.check.free.trial.deactivate.alarm.came");
         long time = LicenseManager.getCheckTime(ctx);
         setExactAlarm(ctx, time, intent);
          Log.d(TAG, "(SET) Free Trial alarm is set to: " + formatTime(checkLicTime));
      }

      long ms = 0L;
      try {
         // A non-numeric license key falls back to the current time, so the daily alarm takes the
         // current time of day.
         ms = Long.valueOf(LicenseManager.getLicenseKey(ctx)).longValue();
      } catch (NumberFormatException e) {
         ms = (new Date()).getTime();
      }

      Calendar licDate = Calendar.getInstance();
      licDate.setTimeInMillis(ms);

      Intent dailyIntent = new Intent(ctx, ECSchedulerAlarmReceiver.class);
      dailyIntent.setAction("tmms.check.free.trial.daily.alarm.came");

      // Today at the license key's hour, minute and second, moved to tomorrow when now is already
      // later.
      Calendar dailyCal = Calendar.getInstance();
      dailyCal.set(Calendar.HOUR_OF_DAY, licDate.get(Calendar.HOUR_OF_DAY));
      dailyCal.set(Calendar.MINUTE, licDate.get(Calendar.MINUTE));
      dailyCal.set(Calendar.SECOND, licDate.get(Calendar.SECOND));
      long nowMs = (new Date()).getTime();
      if(nowMs > dailyCal.getTimeInMillis()) {
         dailyCal.add(Calendar.DATE, 1);
      }

      // Skips the daily alarm when it falls within 60 s either side of the check time, such as a
      // check at 10:00:00 and a daily alarm at 09:59:30; then no new daily time is stored.
      if(dailyCal.getTimeInMillis() > checkLicTime - alarmProximityMillis
            && dailyCal.getTimeInMillis() < checkLicTime + alarmProximityMillis) {
          Log.d(TAG, "Skip next daily free trial alarm since it's too close to deactivation alarm");
      } else {
         setExactAlarm(ctx, dailyCal.getTimeInMillis(), dailyIntent);
          Log.d(TAG, "(SET) Free Trial Daily alarm is set to: " + formatTime(dailyCal.getTimeInMillis()));
         AppPreferences ap = AppPreferences.getInstance(ctx);
         ap.setFreeTrialDailyAlarmTime(dailyCal.getTimeInMillis());
      }

   }

   /**
    * Re-arms the stored next check time unchanged for the given receiver and action.
    */
   private static void setNextScheduleAlarm(Context ctx, Class<?> receiver, String action) {
      Intent intent = new Intent(ctx, receiver);
      intent.setAction(action);
      AppPreferences prfStorage = AppPreferences.getInstance(ctx);
      long time = prfStorage.getAuspassNextScheduleEcTime();
      setExactAlarm(ctx, time, intent);
      Log.d(TAG, "(RESET) setNextScheduleECAlarm: Next schedule EC alarm is reset to: " + formatTime(prfStorage.getAuspassNextScheduleEcTime()));
   }

   /**
    * jobManager must already be set by handleIntent; registration starts only for FREE_TRIAL.
    */
   private void startFreeTrialLicenseCheck() {
      if(LicenseManager.getServices(this) == LicenseAdapter4KDDI.KDDIServices.FREE_TRIAL) {
         String jobID = this.jobManager.registerAuMarket();
         Log.d(TAG, "m_MJM.startRegistrationWithAuMarket() as free trial license check, jobID is: " + jobID);
      }
   }

   public static void enqueueWork(Context context, Intent work) {
      // JobIntentService needs one fixed job ID for all work of this class.
      int JOB_ID = 10004;
      enqueueWork(context, ECScheduler.class, JOB_ID, work);
   }

   /**
    * An alarm that fires before the stored next check time is ignored. Otherwise a license fetch
    * starts, with the running flag set, when the job manager reports that a refresh is needed; if
    * not, a market registration starts. This method does not arm the next alarm itself.
    */
   private void handleLicenseCheck() {
      Context ctx = this.getApplicationContext();
      AppPreferences prefStorage = AppPreferences.getInstance(ctx);
      long currentTime = (new Date()).getTime();
      long nextECTime = prefStorage.getAuspassNextScheduleEcTime();
      if(currentTime < nextECTime) {
         Log.d(TAG, "Receive schedule EC alarm, but stored Next schedule EC alarm is NOT come yet.");
         Log.d(TAG, "Stored Next schedule EC time: " + formatTime(nextECTime));
         return;
      } else {
         String jobID = null;
         if(this.jobManager.needsLicenseRefresh()) {
            prefStorage.setAuspassScheduleEcRunning(true);
            jobID = this.jobManager.getLicense();
         } else {
            jobID = this.jobManager.registerAuMarket();
         }

         currentJobId = jobID;
         Log.d(TAG, "m_MJM.startGetLicense jobID/CheckLisenceJobID is: " + jobID);

         // Each receiver resolved for the notification action gets its own explicit broadcast.
         for (ComponentName component : IntentComponentResolver.getComponentsForAction("com.pelsavio.tmmssuite.ShowAccessibilityNotification")) {
            Intent intent = new Intent("com.pelsavio.tmmssuite.ShowAccessibilityNotification");
            intent.setComponent(component);
            this.sendBroadcast(intent);
         }
      }
   }

   protected void handleIntent(Intent intent) {
      // Fetched on every intent before dispatch, because handleLicenseCheck and
      // startFreeTrialLicenseCheck both use it; when it is null the intent is only logged.
      this.jobManager = NetworkJobManager.getInstance(this);
      Log.d(TAG, " onHandleIntent: " + intent.getAction());
      if(this.jobManager == null) {
         Log.d(TAG, " m_MJM is null!");
      } else {
         String action = intent.getAction();
         if(action.equals("tmms.set.check.license.alarm")) {
            Log.d(TAG, " onHandleIntent: SET_CHECK_LICENSE_ALARM");
            // true forces a fresh random time of day, replacing the stored offset.
            long fraction = this.generateRandomCheckTime(true);
            this.setFutureLicenseAlarm(fraction);
         } else if(action.equals("tmms.check.license.alarm.came")) {
            Log.d(TAG, " onHandleIntent: CHECK_LICENSE_ALARM_CAME");
            this.handleLicenseCheck();
         } else if(action.equals("tmms.do.retry.check.license")) {
            Log.d(TAG, " onHandleIntent: DO_RETRY_CHECK_LICENSE");
            this.handleLicenseCheck();
         } else {
            // Setting the free-trial alarms returns at once; any action not matched here is
            // ignored.
            if(action.equals("tmms.set.freetrial.alarms")) {
               Log.d(TAG, " onHandleIntent: SET_FREE_TRIAL_ALARMS");
               setFreeTrialAlarms(this);
               return;
            }

            if(action.equals("tmms.check.free.trial.daily.alarm.came") || action.equals("tmms.check.free.trial.deactivate.alarm.came")) {
               this.startFreeTrialLicenseCheck();
            }
         }
      }

   }

   @Override
   protected void onHandleWork(@NonNull Intent intent) {
      this.handleIntent(intent);
   }

   @Override
   public boolean onStopCurrentWork() {
      Log.d(TAG, "Job stopped");
      // Returning false tells JobIntentService not to reschedule the interrupted work.
      return false;
   }
}
