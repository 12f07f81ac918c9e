/*
 * Acts as a pass-through screen for notification taps. onCreate reads the launching intent's
 * extras, and resolveIntent turns the integer under triggerKey into an explicit Intent for the
 * activity that should open. onCreate then records the tap, starts that activity and finishes
 * itself. Several triggers also act before returning, such as cancelling the current alert
 * notification, broadcasting to MonthlyReportEventReceiver or finishing the whole task. The
 * scan-related triggers read the live ScanThread singleton, so the same notification can open the
 * scanning screen or the result screen depending on whether a scan is still running.
 */
package com.pelsavio.tmmssuite.tracker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import app.notification.AlertNotifier;
import app.realtime.ScanThread;
import app.util2.LogTag;

import com.pelsavio.tmmssuite.service.MonthlyReportEventReceiver;
import com.pelsavio.tmmssuite.util.ExpiredNotification;

/**
 * This Activity is used to dispatch the start-up Activity.
 * The main responsibility of this Activity is to collect start-up Activity
 * related intent extras from notification-related intents
 * and track the click between the notification and start-up Activity.
 */
public class TrackedLauncher extends Activity {

    /**
     * Tag for every Log call in this class, derived from the class itself by LogTag.buildTag.
     */
    static final String logTag = LogTag.buildTag(TrackedLauncher.class);

    // Intent parameter of trigger of this Activity.
    public static String triggerKey = "Trigger";

    /**
     * Resolve what Intent should be generated based on the trigger event and parameters.
     *
     * @param dispatchIntent a dispatching event
     * @param bundle the dispatching extras
     * @return An {@link Intent} instance mapped from the given parameters,
     * {@code null} if any of the parameters are invalid.
     */
    @Nullable
    Intent resolveIntent(Intent dispatchIntent, Bundle bundle) {
        Intent intent;
        // Bundle.getInt returns 0 when the key is missing, and 0 has no case, so such an intent
        // falls through to the null return; a value such as 3 ends there too, and onCreate simply
        // finishes.
        final int trigger = bundle.getInt(triggerKey);
        switch (trigger) {
            case 1:
                Log.d(logTag, "Trigger from launcher");
                intent = new Intent();
                // Copies every extra of the incoming intent, including triggerKey itself, so the
                // main entry sees the same parameters the notification carried.
                intent.putExtras(dispatchIntent);
                intent.setClassName(this, "com.pelsavio.tmmssuite.consumer.main.ui.TmmsSuiteComMainEntry");
                return intent;
            case 2:
                Log.d(logTag, "Trigger from RTscan");
                // The class to open is named by the notification itself; a missing or empty name
                // yields null, which makes onCreate finish without starting anything.
                String strTarget = dispatchIntent.getStringExtra("NOTIFICATION_TARGET");
                if (TextUtils.isEmpty(strTarget)) {
                    Log.d(logTag, "\"target\" is null.  Finish.");
                    return null;
                }
                intent = new Intent().setClassName(this, strTarget);
                // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target in this task
                // and delivers the intent to it, instead of stacking a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtras(dispatchIntent);

                // The alert is cancelled and ExpiredNotification is then asked to show its
                // notification, both before the intent is handed back to onCreate.
                AlertNotifier.cancelNotification(getApplicationContext());
                ExpiredNotification.showExpiredNotification(getApplicationContext(), 0);
                return intent;
            case 6:
                Log.d(logTag, "Trigger from update");
                intent = new Intent();
                intent.setClassName(this, "com.pelsavio.tmmssuite.consumer.scanner.threat.UpdateLog");
                // ACTION_MAIN with CATEGORY_LAUNCHER gives the update log screen the same action
                // and category as a launcher entry.
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setAction(Intent.ACTION_MAIN);
                AlertNotifier.cancelNotification(getApplicationContext());
                return intent;
            case 8:
                Log.d(logTag, "Trigger from manual scan notification");
                intent = new Intent();

                //Check is scanning done?
                if(ScanThread.getInstance() != null && ScanThread.getInstance().isAlive()) {
                    //Scan is not completed yet
                    intent.setClassName(this, "com.pelsavio.tmmssuite.consumer.scanner.ScanningActivity");
                    // Reuses a scanning screen already in the task instead of opening another
                    // while the same scan runs.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
                } else {
                    //Scan is completed, so jump to result page.
                    intent.setClassName(this, "com.pelsavio.tmmssuite.consumer.scanner.ScanResultActivity");
                    // display_type is read from the extras bundle and passed on to the result
                    // page; a missing value becomes 0.
                    intent.putExtra("display_type", bundle.getInt("display_type"));

                    /*
                     If click the notification with result state,
                     the other result notification /state will clear immediately
                     */
                    final boolean result_type = dispatchIntent.getBooleanExtra("result_type",false);
                    // result_type defaults to false, so a notification that never sets it leaves
                    // the other alerts in place.
                    if(result_type){
                        AlertNotifier.cancelNotification(getApplicationContext());
                    }
                }
                return intent;
            case 11:
                Log.d(logTag, "Trigger from EULA notification");
                intent = new Intent();
                intent.setClassName(this, "com.pelsavio.tmmssuite.consumer.login.ui.WelcomeActivity");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                return intent;
            case 4:
                Log.d(logTag, "Trigger from text blocked");
                intent = new Intent();
                intent.setClassName(this, "com.pelsavio.tmmssuite.consumer.antispam.RecordActivity4SMS");
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setAction(Intent.ACTION_MAIN);
                return intent;
            case 7:
            case 17:
            case 18:
                Log.d(logTag, "Trigger from ongoing/background task notification, case=" + trigger);
                intent = new Intent();
                // showtype 1 selects the scan screens; any other value, including a missing one
                // read as 0, opens the main entry instead.
                if (bundle.getInt("showtype") == 1) {
                    // A live ScanThread means the scan has not finished, so the ongoing scan
                    // screen is chosen over the results.
                    if (ScanThread.getInstance() != null && ScanThread.getInstance().isAlive()) {
                        //Scan is processing, bring up ongoing scan UI.
                        intent.setClassName(this, "com.pelsavio.tmmssuite.consumer.scanner.ScanningActivity");
                    } else {
                        //Otherwise show the scan result.
                        intent.setClassName(this, "com.pelsavio.tmmssuite.consumer.scanner.ScanResultActivity");
                        intent.putExtra("display_type", bundle.getInt("display_type"));
                    }
                } else {
                    intent.setClassName(this, "com.pelsavio.tmmssuite.consumer.main.ui.TmmsSuiteComMainEntry");
                }
                // Applied to whichever of the three targets was chosen above.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                return intent;
            case 12:
                Log.d(logTag, "Trigger from Accessibility notification");
                intent = new Intent();
                // ServiceNotification4Accessibility.showNotification sends trigger 12 with
                // showtype set to its type argument, so type 1 opens the main entry and type 0
                // opens the permission request screen.
                if (bundle.getInt("showtype") == 1) {
                    intent.putExtras(dispatchIntent);
                    intent.setClassName(this, "com.pelsavio.tmmssuite.consumer.main.ui.TmmsSuiteComMainEntry");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                } else {
                    intent = new Intent();
                    intent.putExtras(dispatchIntent);
                    intent.setClassName(this, "com.pelsavio.tmmssuite.consumer.main.ui.PermissionRequestActivity");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                return intent;
            case 15:
                Log.d(logTag, "Trigger from Free Trial notification");
                intent = new Intent();
                intent.putExtras(dispatchIntent);
                intent.setClassName(this,"com.pelsavio.tmmssuite.consumer.main.ui.TmmsSuiteComMainEntry");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                return intent;
            case 16:
                Log.d(logTag, "Trigger from monthly report");
                intent = new Intent();
                intent.putExtras(dispatchIntent);
                // ScanThread.getInstance is read once into a local here, so the null check and the
                // isAlive test look at the same object.
                Thread thread = ScanThread.getInstance();
                if(thread != null && thread.isAlive()) {
                    Log.d(logTag, "Scan is ongoing, open scanning UI");
                    intent.setClassName(this, "com.pelsavio.tmmssuite.consumer.scanner.ScanningActivity");
                } else {
                    Log.d(logTag, "Open report main UI");
                    intent.setClassName(this,"com.pelsavio.tmmssuite.consumer.appreport.activity.ReportMainActivity");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The broadcast is addressed explicitly to MonthlyReportEventReceiver and is
                    // sent only when the report screen opens; while a scan is running it is
                    // skipped.
                    Intent monthlyReportIntent = new Intent("com.pelsavio.tmms.mr.set_next");
                    monthlyReportIntent.setClass(this, MonthlyReportEventReceiver.class);
                    sendBroadcast(monthlyReportIntent);
                }
                return intent;
            case 13:
                Log.d(logTag, "Trigger from Disabled Features notification");
                intent = new Intent();
                intent.putExtras(dispatchIntent);
                intent.setClassName(this,"com.pelsavio.tmmssuite.consumer.main.ui.TmmsSuiteComMainEntry");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                return intent;
            case 21:
                Log.d(logTag, "Trigger from lola");
                intent = new Intent();
                intent.putExtras(dispatchIntent);
                intent.setClassName(this, "com.pelsavio.tmmssuite.consumer.login.ui.Login");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // finishAffinity ends this activity and those below it in the task that share its
                // affinity; the Login intent is still returned, and onCreate starts it.
                this.finishAffinity();
                return intent;
            case 19:
                // Opens the main entry without copying the incoming extras, unlike triggers 1, 13
                // and 15.
                intent = new Intent();
                intent.setClassName(this, "com.pelsavio.tmmssuite.consumer.main.ui.TmmsSuiteComMainEntry");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                return intent;
            case 20:
                Log.d(logTag, "Trigger from NetScanTask notification");
                intent = new Intent();
                intent.putExtras(dispatchIntent);
                intent.setClassName(this, "com.pelsavio.tmmssuite.consumer.billingsecurity.ui.EvrivoMainActivity");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                return intent;
        }

        // Every handled case returns inside the switch, so only trigger values without a case
        // arrive here.
        Log.e(logTag, "Receive wrong intent.  Finish.");
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "TrackedLauncher begin dispatch");
        Intent intent = getIntent();
        // getExtras returns null when the intent carries no extras; then nothing is resolved or
        // started and the activity just finishes.
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            intent = resolveIntent(intent, bundle);
            if (intent == null) {
                // There is no corresponding intent to be mapped from the parameters
                finish();
                return;
            }
            // The tap is logged only after a target has been resolved and before it is started,
            // using the original extras bundle.
            FireBaseTracker.getInstance(this).logNotificationTapped(bundle);
            startActivity(intent);
        }
        // Finishing on every path keeps this pass-through screen out of the back stack.
        finish();
    }
}
