/*
 * Shows the details of one scan record, using values passed as intent extras by the scan history
 * list. It fills five text views from those extras. The risk type decides whether the labels use
 * threat or privacy wording. The action bar's Up button closes the screen.
 */
package com.pelsavio.tmmssuite.consumer.scanner;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

import constraints.DateFormatUtils;

import java.sql.Date;

import app.util2.LogTag;

public class ScanSummaryDetailActivity extends AppCompatActivity {

	private final static String TAG = LogTag.buildTag(ScanSummaryDetailActivity.class);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_summary_detail);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ico_action_bar_tball);
		getSupportActionBar().setTitle(R.string.details);
		TextView tvScanTime = (TextView) findViewById(R.id.tv_scan_time);
		TextView tvScannedFileTitle = (TextView) findViewById(R.id.tv_scanned_file_title);
		TextView tvScannedFileNum = (TextView) findViewById(R.id.tv_scanned_file_num);
		TextView tvScannedFoundNumDesc = (TextView) findViewById(R.id.tv_scanned_found_num_desc);
		TextView tvScannedFoundNum = (TextView) findViewById(R.id.tv_scanned_found_num);
		Intent intent = getIntent();
		// A missing extra falls back to 0 for the time and both counts, so the time shows as the
		// epoch. A missing risk type falls back to 1, which gives threat wording.
		long scanTime = intent.getLongExtra("scan_time", 0);
		int scanFileNum = intent.getIntExtra("scan_file_num", 0);
		int scanFoundRisk = intent.getIntExtra("scan_found_risk", 0);
		int riskType = intent.getIntExtra("risk_type", 1);

		// The millisecond timestamp is wrapped in a java.sql.Date so the shared formatter can
		// render it.
		tvScanTime.setText(DateFormatUtils.formatSmartDate(this, new Date(scanTime)));
		tvScannedFileNum.setText(Integer.toString(scanFileNum));
		// risk type 2 is a privacy scan
		if (riskType == 2) {
			tvScannedFoundNumDesc.setText(R.string.scan_summary_detail_privacy_num);
			tvScannedFileTitle.setText(R.string.scan_summary_detail_scanned_num_privacy);
		} else {
			tvScannedFoundNumDesc.setText(R.string.scan_summary_detail_threat_num);
		}
		tvScannedFoundNum.setText(Integer.toString(scanFoundRisk));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		Log.d(TAG, "onOptionsItemSelected" + itemId);
		switch (item.getItemId()) {
		// The Up button just finishes this activity, which returns to the screen that started it.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
