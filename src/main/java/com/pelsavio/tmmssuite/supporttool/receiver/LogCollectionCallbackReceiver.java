/*
 * Turns callback broadcasts into Handler messages. onReceive reads a nested bundle from the
 * intent, takes its integer code and passes the whole bundle to dispatchResult. dispatchResult
 * posts the bundle to the single handler registered through setCallbackHandler, with the code as
 * the message's what. The handler is static, so every receiver instance shares it, and it must be
 * set before any result can be delivered.
 */
package com.pelsavio.tmmssuite.supporttool.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class LogCollectionCallbackReceiver extends BroadcastReceiver {
	private static final String TAG = "LogCollectionCallbackReceiver";
	/**
	 * Stays null until setCallbackHandler runs, and while it is null each result is logged and
	 * dropped.
	 */
	private static Handler callbackHandler = null;

	public static synchronized void setCallbackHandler(Handler handler) {
		callbackHandler = handler;
	}

	public void dispatchResult(Bundle data, int what) {
		if (callbackHandler != null) {
			Message msg = Message.obtain();
			msg.setData(data);
			msg.what = what;
			callbackHandler.sendMessage(msg);
		} else {
			Log.i(TAG, "callbackHander == null. Skip.");
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle data = intent
				.getBundleExtra("CALLBACK_BUNDLE_KEY");
		// A broadcast without the bundle extra is ignored, so no message is sent.
		if (data == null) {
			Log.d(TAG, "get callback data bundle is null");
			return;
		}
		// A bundle with no what key yields 0, the getInt default.
		int what = data
				.getInt("CALLBACK_BUNDLE_WHAT_KEY");
		String result = data
				.getString("CALLBACK_BUNDLE_RESULT_KEY");
		Log.d(TAG, "get action:" + intent.getAction() + ", what:" + what
				+ ", result" + result);
		dispatchResult(data, what);
	}
}
