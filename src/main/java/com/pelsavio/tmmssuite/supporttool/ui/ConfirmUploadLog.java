/*
 * Shows a screen that asks the user to confirm a log upload. Cancel just closes the screen. Send
 * broadcasts the send-file action, tagged with the source "General", to each component registered
 * for that action, then closes. Each matching component gets its own explicit intent, not one
 * implicit broadcast.
 */
package com.pelsavio.tmmssuite.supporttool.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.pelsavio.tmmssuite.service.IntentComponentResolver;

import supportlog.IntentExtras;

import resources.LayoutIds;
import resources.ViewIds;

public class ConfirmUploadLog extends Activity {

	
	private Button cancelButton;
	private Button sendButton;

	private void setupViews() {
		setContentView(LayoutIds.CONFIRM_UPLOAD_LOG);
		cancelButton = (Button) findViewById(ViewIds.CANCEL);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		sendButton = (Button) findViewById(ViewIds.SEND);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If no component handles the action, the loop sends nothing but the screen still
				// closes.
				for (ComponentName comp : IntentComponentResolver
						.getComponentsForAction("com.pelsavio.tmmssuite.supporttool.SEND_FILE_TO_CTIS_TASK")) {
					Intent intent = new Intent("com.pelsavio.tmmssuite.supporttool.SEND_FILE_TO_CTIS_TASK");
					intent.setComponent(comp);
					// The receiver's send-file branch does not check this source, but the value
					// still travels with the intent to the service.
					intent.putExtra(IntentExtras.EXTRA_SOURCE,
							"General");
					sendBroadcast(intent);
				}
				finish();
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView in setupViews, because Android rejects window features
		// requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setupViews();
	}
}
