/*
 * Lists the stored scan history records of one risk type and opens a detail screen for the row
 * that is tapped. The activity reads the risk type from its intent and builds an adapter that
 * queries ScanHistoryStore once for that type. The adapter also acts as the list's click listener.
 * Each row shows a formatted time and a description built from the scan type and the scanned-file
 * count. The adapter keeps the same cursor for its whole life: it is requeried on every resume and
 * closed when the activity is destroyed.
 */
package com.pelsavio.tmmssuite.consumer.scanner;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.tracker.BaseSherlockListActivity;

import constraints.DateFormatUtils;

import java.sql.Date;

import app.util2.LogTag;

import app.scanhistory.ScanHistoryStore;

public class ScanSummaryHistoryActivity extends BaseSherlockListActivity {

	private final static String TAG = LogTag
			.buildTag(ScanSummaryHistoryActivity.class);
	/**
	 * Set in onCreate, so onResume and onDestroy can rely on it after creation.
	 */
	private ScanSummaryCursorAdapter adapter = null;
	// 1 lists threat scans, any other value privacy scans
	private int riskType = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_summary);
		getSupportActionBar().setTitle(R.string.scan_summary_title);
		getListView().setEmptyView(findViewById(R.id.empty));
		Intent intent = getIntent();
		// Only the value 1 keeps the threat title; any other value switches to the privacy title.
		riskType = intent.getIntExtra("scan_summary_risk_type", 1);
		if (riskType != 1) {
			getSupportActionBar().setTitle(R.string.scan_summary_title_privacy);
		}
		// Must come after riskType is read, because the constructor queries the store by that
		// type.
		adapter = new ScanSummaryCursorAdapter(this,
				R.layout.scan_summary_item, riskType);
		setListAdapter(adapter);
		// The adapter handles clicks itself, because it holds the cursor needed to read the tapped
		// row.
		getListView().setOnItemClickListener(adapter);
	}

	@Override
	protected void onDestroy() {
		// The cursor belongs to the adapter, so it is closed here when the activity goes away.
		if (adapter != null && adapter.getCursor() != null) {
			if (!adapter.getCursor().isClosed())
				adapter.getCursor().close();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Created in newView and kept in the row's tag, so bindView can reach the text views without
	 * looking them up again.
	 */
	class SummaryViewHolder {
		TextView timeView;
		TextView infoView;
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume()");
		super.onResume();
		// Reloads the data so records added while the screen was hidden appear.
		adapter.refresh();
	}

	private class ScanSummaryCursorAdapter extends SimpleCursorAdapter implements
			AdapterView.OnItemClickListener {
		/**
		 * The cursor is fetched once in the constructor; refresh requeries this same cursor
		 * instead of running a new query.
		 */
		private final Cursor cursor;

		public ScanSummaryCursorAdapter(Context context, int layout, int riskType) {
			// No columns are mapped and there is no cursor yet; bindView fills every row by hand,
			// and bindCursor attaches the real cursor afterwards.
			super(context, layout, null, new String[] {}, new int[] {});
			this.cursor = ScanHistoryStore.getInstance(
					getApplicationContext()).queryByType(riskType);
			bindCursor();
		}

		private void openDetail(int position) {
			Cursor c = getCursor();
			// Moves the shared cursor to the tapped row before any column is read.
			c.moveToPosition(position);
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(),
					ScanSummaryDetailActivity.class);
			// The time, both counts and the risk type are read by ScanSummaryDetailActivity under
			// these keys.
			intent.putExtra(
					"scan_time",
					c.getLong(c
							.getColumnIndex("ScanTime")));
			intent.putExtra(
					"scan_file_num",
					c.getInt(c
							.getColumnIndex("ScannedFileNum")));
			intent.putExtra(
					"scan_found_risk",
					c.getInt(c
							.getColumnIndex("RiskFileNum")));
			intent.putExtra(
					"risk_type",
					c.getInt(c
							.getColumnIndex("RiskType")));
			intent.putExtra(
					"scan_type",
					c.getInt(c
							.getColumnIndex("ScanType")));
			startActivity(intent);
		}

		public void refresh() {
			if (cursor != null && !cursor.isClosed())
				cursor.requery();
			// After the requery, the list is told to redraw from the refreshed rows.
			adapter.notifyDataSetChanged();
		}

		public void bindCursor() {
			changeCursor(cursor);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			SummaryViewHolder holder = (SummaryViewHolder) view.getTag();

			Long scanTime = cursor.getLong(cursor
					.getColumnIndex("ScanTime"));
			int scanType = cursor
					.getInt(cursor
							.getColumnIndex("ScanType"));
			int scannedNum = cursor
					.getInt(cursor
							.getColumnIndex("ScannedFileNum"));

			holder.timeView.setText(DateFormatUtils.formatSmartDate(context,
					new Date(scanTime)));

			// scan type 1 is real-time, 3 is automatic, others are manual
			String info;
			// For example, scanType 3 with riskType 1 gives the auto-scan label, then the
			// separator, then scan_summary_info formatted with scannedNum. Real-time scans show
			// only a label.
			if (scanType == 1) {
				info = riskType == 1 ? getString(R.string.realtimescan)
						: getString(R.string.realtimecheck);
			} else {
				info = scanType == 3 ? getString(R.string.autoscanlog)
						+ getString(R.string.log_sep)
						: getString(R.string.manualscanlog)
								+ getString(R.string.log_sep);
				info += riskType == 1 ? String
						.format(getString(R.string.scan_summary_info),
								scannedNum) : String.format(
						getString(R.string.scan_summary_info_privacy),
						scannedNum);
			}
			holder.infoView.setText(info);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = super.newView(context, cursor, parent);
			SummaryViewHolder holder = new SummaryViewHolder();
			holder.timeView = (TextView) view
					.findViewById(R.id.tv_summary_time);
			holder.infoView = (TextView) view
					.findViewById(R.id.tv_summary_info);

			// The tag lets both bindView and onItemClick find this holder.
			view.setTag(holder);

			return view;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			SummaryViewHolder holder = (SummaryViewHolder) view.getTag();
			// A view without a holder was not created by newView, so no detail screen is opened
			// for it.
			if (holder != null) {
				openDetail(position);
			}
		}
	}
}
