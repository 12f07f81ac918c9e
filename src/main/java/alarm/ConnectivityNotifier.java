package alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.pelsavio.tmmssuite.alarmcheck.AlarmBroadcastReceiver;
import com.pelsavio.tmmssuite.background.work.AlarmBroadcastWork;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import app.prefs2.AppPrefs;
import app.prefs2.ScanPrefs;
import app.util2.LogTag;

/**
 * The alarm of the scheduled pattern update. It fires "com.pelsavio.tmmssuite.UPDATE_CHECK" at
 * AlarmBroadcastReceiver on the next day of the update interval (1, 7 or 30 days) counted from the
 * schedule start date, and AlarmBroadcastReceiver starts the update and sets the next one.
 */
public final class ConnectivityNotifier {

    private static final String TAG = LogTag.buildTag(ConnectivityNotifier.class);

    public static final String ACTION_UPDATE_CHECK = "com.pelsavio.tmmssuite.UPDATE_CHECK";

    private ConnectivityNotifier() {}

    /**
     * True while scheduled updates are on, that is while an update interval is set.
     */
    public static boolean shouldSetAlarm(Context context) {
        return AppPrefs.getInstance(context).getUpdateInterval() > 0;
    }

    /**
     * Sets the update alarm: at once when immediately is true, else at the next interval day.
     * Setting it again replaces the alarm that is pending.
     */
    public static void setAlarm(Context context, boolean immediately) {
        long triggerAt = immediately ? System.currentTimeMillis() : nextUpdateTime(context);
        Intent intent = new Intent(ACTION_UPDATE_CHECK);
        intent.setClass(context, AlarmBroadcastReceiver.class);
        Log.d(TAG, "Set update alarm at " + new Date(triggerAt));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmBroadcastWork.schedule(context, triggerAt, intent);
        } else {
            PendingIntent pendIntent = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC, triggerAt, pendIntent);
        }
    }

    /**
     * The first start date plus a whole number of intervals that lies after now. Without a valid
     * start date the count starts today.
     */
    static long nextUpdateTime(Context context) {
        ScanPrefs.init(context);
        long interval = TimeUnit.DAYS.toMillis(Math.max(1, AppPrefs.getInstance(context).getUpdateInterval()));
        long now = System.currentTimeMillis();
        long start;
        try {
            start = new SimpleDateFormat("yyyy-MM-dd").parse(ScanPrefs.getScheduleStartDate()).getTime();
        } catch (ParseException e) {
            start = now;
        }
        if (start > now) {
            return start;
        }
        long periods = (now - start) / interval + 1;
        return start + periods * interval;
    }
}
