/*
 * Checks that LogCollectionCallbackReceiver forwards a collection result to the Handler registered
 * through setCallbackHandler. The int under CALLBACK_BUNDLE_WHAT_KEY becomes the message's what,
 * and the bundle arrives as its data. An intent without the CALLBACK_BUNDLE_KEY bundle delivers
 * nothing. The handler runs on the main looper, so the test drains it before counting, and
 * tearDown clears the static handler.
 */
package com.pelsavio.tmmssuite.supporttool.receiver;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogCollectionCallbackReceiverTest {
    @After
    public void tearDown() {
        LogCollectionCallbackReceiver.setCallbackHandler(null);
    }

    @Test
    public void handsTheCollectionResultToTheRegisteredHandler() {
        List<Message> got = new ArrayList<>();
        LogCollectionCallbackReceiver.setCallbackHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) takes a copy because the looper recycles the original once
                // handleMessage returns.
                got.add(Message.obtain(msg));
            }
        });
        Bundle data = new Bundle();
        data.putInt("CALLBACK_BUNDLE_WHAT_KEY", 3);
        data.putString("CALLBACK_BUNDLE_RESULT_KEY", "done");

        new LogCollectionCallbackReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent().putExtra("CALLBACK_BUNDLE_KEY", data));
        // A second intent without the bundle must add nothing, which the size check of 1 below
        // proves.
        new LogCollectionCallbackReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent());
        // Messages sent to the handler only reach handleMessage once the main looper is drained.
        ShadowLooper.idleMainLooper();

        assertEquals(1, got.size());
        assertEquals(3, got.get(0).what);
        assertEquals("done", got.get(0).getData().getString("CALLBACK_BUNDLE_RESULT_KEY"));
    }
}
