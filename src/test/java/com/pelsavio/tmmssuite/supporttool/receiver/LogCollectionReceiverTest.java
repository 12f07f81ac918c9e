/*
 * Checks how log collection broadcasts turn into service starts. LogCollectionReceiver starts
 * BackendService for send, for stop, and for a cancel whose tCode is non-empty. It starts nothing
 * for collect without a tCode, for cancel with an empty tCode, or for an unrelated action.
 * LogCollectionStopReceiver clears the static SettingsActivity.logCollecting flag on stop and
 * leaves it set on cancel.
 */
package com.pelsavio.tmmssuite.supporttool.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import com.pelsavio.tmmssuite.consumer.main.ui.SettingsActivity;
import com.pelsavio.tmmssuite.consumer.service.LogCollectionStopReceiver;
import com.pelsavio.tmmssuite.supporttool.service.BackendService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LogCollectionReceiverTest {

    @Test
    public void collectAndCancelNeedASourceWhileSendAndStopAlwaysStartTheService() {
        Application app = RuntimeEnvironment.getApplication();
        LogCollectionReceiver receiver = new LogCollectionReceiver();

        receiver.onReceive(app, new Intent("com.pelsavio.tmmssuite.supporttool.TMMS_LOG_COLLECT_TASK"));
        receiver.onReceive(app, new Intent("com.pelsavio.tmmssuite.supporttool.CANCEL_LOG_COLLECT_TASK").putExtra("tCode", ""));
        // A tCode alone is not enough: the action must also be one the receiver handles.
        receiver.onReceive(app, new Intent("some.other.ACTION").putExtra("tCode", "General"));
        // getNextStartedService pops from a queue, so null means none of the three calls above
        // started a service.
        assertNull(Shadows.shadowOf(app).getNextStartedService());

        receiver.onReceive(app, new Intent("com.pelsavio.tmmssuite.supporttool.CANCEL_LOG_COLLECT_TASK").putExtra("tCode", "AuthError"));
        receiver.onReceive(app, new Intent("com.pelsavio.tmmssuite.supporttool.SEND_FILE_TO_CTIS_TASK"));
        receiver.onReceive(app, new Intent("com.pelsavio.tmmssuite.supporttool.STOP_LOG_COLLECT_TASK"));
        // Starts are popped in the order they were made, so the loop meets cancel, send and stop
        // in turn. Each must target BackendService and keep the broadcast's own action.
        for (String action : new String[]{"CANCEL_LOG_COLLECT_TASK", "SEND_FILE_TO_CTIS_TASK", "STOP_LOG_COLLECT_TASK"}) {
            Intent started = Shadows.shadowOf(app).getNextStartedService();
            assertEquals("com.pelsavio.tmmssuite.supporttool." + action, started.getAction());
            assertEquals(BackendService.class.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void stopReceiverClearsTheCollectingFlagOnlyForStop() {
        Application app = RuntimeEnvironment.getApplication();
        // The flag is static and shared across tests in the process, so it is set to a known true
        // first.
        SettingsActivity.setLogCollecting(true);
        new LogCollectionStopReceiver().onReceive(app, new Intent("com.pelsavio.tmmssuite.supporttool.CANCEL_LOG_COLLECT_TASK"));
        // A cancel is not a stop, so the flag stays true.
        assertEquals(true, SettingsActivity.logCollecting);

        new LogCollectionStopReceiver().onReceive(app, new Intent("com.pelsavio.tmmssuite.supporttool.STOP_LOG_COLLECT_TASK"));
        assertEquals(false, SettingsActivity.logCollecting);
    }
}
