/*
 * Shows the update result passed in the logresult extra on a dialog-style screen with no title and
 * the support link hidden; the cancel button closes the screen.
 */
package com.pelsavio.tmmssuite.consumer.scanner.threat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.pelsavio.tmmssuite.ikb.SupportDetailLink;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

public class UpdateResultDialog extends Activity {
	private SupportDetailLink supportLink;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, because Android rejects window
		// features once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.update_result_dialog);
		supportLink = (SupportDetailLink) findViewById(R.id.ikb_support_link);

		Intent intent = getIntent();
		String logResult = intent.getStringExtra("logresult");
		supportLink.setHide(true);

		TextView tvResult = (TextView) findViewById(R.id.tv_update_result);
		Button btnCancel = (Button) findViewById(R.id.btn_update_result_cancel);

		tvResult.setText(logResult);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
