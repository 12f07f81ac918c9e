/*
 * Checks the upload-confirmation screen under Robolectric. Cancel finishes it without any
 * broadcast. Send finishes it after one explicit broadcast, carrying the send-file action,
 * addressed to LogCollectionReceiver.
 */
package com.pelsavio.tmmssuite.supporttool.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.pelsavio.tmmssuite.supporttool.receiver.LogCollectionReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

import resources.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class ConfirmUploadLogTest {

    @Test
    public void sendAsksTheReceiverToUploadAndCancelSendsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        ConfirmUploadLog cancelled = Robolectric.buildActivity(ConfirmUploadLog.class).setup().get();
        cancelled.findViewById(ViewIds.CANCEL).performClick();
        assertTrue(cancelled.isFinishing());
        // This is checked before the second screen is built. Both screens share the one
        // application's broadcast record, so the count of one further down belongs to Send alone.
        assertTrue(Shadows.shadowOf(app).getBroadcastIntents().isEmpty());

        ConfirmUploadLog confirm = Robolectric.buildActivity(ConfirmUploadLog.class).setup().get();
        confirm.findViewById(ViewIds.SEND).performClick();

        assertTrue(confirm.isFinishing());
        List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.pelsavio.tmmssuite.supporttool.SEND_FILE_TO_CTIS_TASK", sent.get(0).getAction());
        // A component is set on the intent, so the broadcast goes to LogCollectionReceiver by
        // class name and not to every receiver of the action.
        assertEquals(LogCollectionReceiver.class.getName(), sent.get(0).getComponent().getClassName());
    }
}
