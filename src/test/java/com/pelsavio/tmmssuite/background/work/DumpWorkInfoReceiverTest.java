/*
 * Sends the two debug broadcasts to the app's own package and reads the outcome from Robolectric's
 * captured log. After a licence check is scheduled, the dump broadcast logs a header for the check
 * tag and a trigger time under AlarmBroadcastWork's tag. The beta-setting broadcast asking to flip
 * the watchdog leaves LogCollectorSettings unchanged and logs no change message.
 */
package com.pelsavio.tmmssuite.background.work;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.pelsavio.tmmssuite.service.ECScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import support.tool.LogCollectorSettings;

/**
 * The debug receivers: the dump broadcast logs the pending works; the beta-setting broadcast changes
 * nothing in this release build.
 */
@RunWith(RobolectricTestRunner.class)
public class DumpWorkInfoReceiverTest {

    /**
     * True when any captured entry under the tag contains the text; a substring match, so the rest
     * of the message may vary.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theDumpBroadcastLogsThePendingAlarmWork() {
        Application app = RuntimeEnvironment.getApplication();
        ECScheduler.scheduleLicenseCheck(app);
        // setPackage limits delivery to this app's receivers; the receiver runs once the main
        // looper is idled below.
        app.sendBroadcast(new Intent("com.pelsavio.tmms.dump.work").setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertTrue(logged(AlarmBroadcastWork.TAG, "Dump works of tag " + TmmsWorkTags.SCHEDULED_EC_CHECK.getTag()));
        assertTrue(logged(AlarmBroadcastWork.TAG, "trigger when:"));
    }

    @Test
    public void theBetaSettingBroadcastChangesNothingInTheReleaseBuild() {
        Application app = RuntimeEnvironment.getApplication();
        // The settings are initialised before the watchdog state is read, so the before value is
        // the real starting state.
        LogCollectorSettings.init(app);
        boolean before = LogCollectorSettings.isWatchdogEnabled();
        app.sendBroadcast(new Intent("com.pelsavio.tmms.change.beta.settings").setPackage(app.getPackageName())
                .putExtra("watchdog.state", !before));
        ShadowLooper.idleMainLooper();
        assertTrue(before == LogCollectorSettings.isWatchdogEnabled());
        assertFalse(logged("TmmsBetaSettingChangeBroadcastReceiver", "Change Watchdog state"));
    }
}
