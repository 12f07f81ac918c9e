/*
 * Drives push messages end to end under Robolectric. push() builds an inbound message broadcast
 * from key/value pairs and waits for the service start it causes. It then runs TmmsPushMsgService
 * until the service stops itself, takes the intent the service left with PushIntents, and opens
 * TmmsPushMsgActivity from it. tapOk() clicks the dialog's OK button and returns whatever that
 * click started. The tests check the dialog's text and buttons and where each DIALOG_ACTION leads,
 * and that a message lacking a title, naming call block or naming an unknown action opens no
 * lasting dialog.
 */
package com.pelsavio.tmmssuite.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.pelsavio.fcm.PushIntents;
import com.pelsavio.fcm.TmmsPushMsgActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import resources.ViewIds;

/**
 * A push message reaches TmmsPushMsgService; the dialog it hands over opens in TmmsPushMsgActivity as
 * TmmsSuiteComMainEntry starts it, and its OK button opens the target the message names.
 */
@RunWith(RobolectricTestRunner.class)
public class TmmsPushMsgServiceTest {

    /**
     * Delivers a push as Google Play services does: a broadcast to firebase-messaging's receiver, which starts
     * the service; the service hands the message to onMessageReceived off the main thread and stops itself.
     */
    private static TmmsPushMsgActivity push(String... pairs) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND).putExtra("from", "sender");
        // pairs alternates key and value, so ("DIALOG_TITLE", "T") becomes the extra
        // DIALOG_TITLE=T. An odd count reads past the end at pairs[i + 1] and throws.
        for (int i = 0; i < pairs.length; i += 2) {
            message.putExtra(pairs[i], pairs[i + 1]);
        }
        app.sendBroadcast(message);
        Intent start = null;
        // The loop polls up to 200 times with 25 ms sleeps, about 5 seconds, because the receiver
        // starts the service asynchronously. Each pass drains the main looper first, so queued
        // deliveries run. If no start arrives, start stays null and the next line throws a
        // NullPointerException.
        for (int i = 0; i < 200 && start == null; i++) {
            ShadowLooper.idleMainLooper();
            start = Shadows.shadowOf(app).getNextStartedService();
            if (start == null) {
                Thread.sleep(25);
            }
        }
        assertEquals(TmmsPushMsgService.class.getName(), start.getComponent().getClassName());
        // startCommand(0, 1) runs onStartCommand once with flags 0 and start id 1 on the built
        // service.
        TmmsPushMsgService service = Robolectric.buildService(TmmsPushMsgService.class, start).create().startCommand(0, 1).get();
        // The message is handled off the main thread, so the test waits up to about 5 seconds for
        // stopSelf before it reads the intent the service left.
        for (int i = 0; i < 200 && !Shadows.shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(25);
        }
        Intent dialog = PushIntents.takePendingIntent();
        // A null here means the service handed over no dialog, and push reports that as null
        // instead of an activity.
        if (dialog == null) {
            return null;
        }
        // The taken intent gets its target class and the open-dialog action here before the
        // activity is built from it.
        dialog.setClass(RuntimeEnvironment.getApplication(), TmmsPushMsgActivity.class);
        dialog.setAction("com.pelsavio.tmms.action.open.dialog");
        return Robolectric.buildActivity(TmmsPushMsgActivity.class, dialog).setup().get();
    }

    private static Intent tapOk(TmmsPushMsgActivity activity) {
        activity.findViewById(ViewIds.okButton).performClick();
        // OK must finish the dialog whatever it opens. getNextStartedActivity then gives null if
        // the click started nothing.
        assertTrue(activity.isFinishing());
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aPushForEachTargetKindOpensItsScreen() throws InterruptedException {
        TmmsPushMsgActivity main = push("DIALOG_TITLE", "T", "DIALOG_TEXT", "Body", "DIALOG_ACTION", "OPEN_WTP");
        assertEquals("T", ((TextView) main.findViewById(ViewIds.dialogTitle)).getText().toString());
        assertEquals("Body", ((TextView) main.findViewById(ViewIds.dialogText)).getText().toString());
        // A plain message hides the cancel button. The custom OK/cancel button kind below shows
        // it.
        assertEquals(View.GONE, main.findViewById(ViewIds.cancelButton).getVisibility());
        assertEquals("com.pelsavio.tmmssuite.consumer.wtp.WtpMainActivity", tapOk(main).getComponent().getClassName());

        // OPEN_GOOGLEPLAY_ONEBINARY yields an intent bound to the store package, with a market
        // details URI carrying this app's id.
        Intent store = tapOk(push("DIALOG_TITLE", "T", "DIALOG_TEXT", "Body", "DIALOG_ACTION", "OPEN_GOOGLEPLAY_ONEBINARY"));
        assertEquals("com.android.vending", store.getPackage());
        assertEquals(Uri.parse("market://details?id=com.pelsavio.tmmssuite.oemkddi.jp"), store.getData());

        // With BUTTON_CUSTOMOKCANCEL, the caption and URL decide what OK does. Although the action
        // is OPEN_MAIN, OK opens the URL with ACTION_VIEW.
        TmmsPushMsgActivity custom = push("DIALOG_TITLE", "T", "DIALOG_TEXT", "Body", "DIALOG_BUTTON", "BUTTON_CUSTOMOKCANCEL",
                "DIALOG_BUTTON_CAPTION", "Go", "DIALOG_BUTTON_URL", "https://example.invalid/x", "DIALOG_ACTION", "OPEN_MAIN");
        assertEquals(View.VISIBLE, custom.findViewById(ViewIds.cancelButton).getVisibility());
        assertEquals("Go", ((TextView) custom.findViewById(ViewIds.okButton)).getText().toString());
        Intent web = tapOk(custom);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("https://example.invalid/x"), web.getData());
    }

    @Test
    public void aMessageWithoutTitleOrTextOrForCallBlockOpensNothing() throws InterruptedException {
        // With only DIALOG_TEXT and no DIALOG_TITLE, the service leaves no pending intent, so push
        // returns null.
        assertNull(push("DIALOG_TEXT", "Body"));

        TmmsPushMsgActivity callBlock = push("DIALOG_TITLE", "T", "DIALOG_TEXT", "Body",
                "DIALOG_ACTION", "OPEN_CALLBLOCK_EXPORTBLOCKLIST");
        // A call block action still yields a dialog intent, but the activity finishes at once, the
        // same as for an action it does not know.
        assertTrue(callBlock.isFinishing());
        TmmsPushMsgActivity unknown = push("DIALOG_TITLE", "T", "DIALOG_TEXT", "Body", "DIALOG_ACTION", "OPEN_NOWHERE");
        assertTrue(unknown.isFinishing());
    }
}
