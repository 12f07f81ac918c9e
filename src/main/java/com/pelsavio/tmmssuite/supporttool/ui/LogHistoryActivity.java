/*
 * Lists past log collections from the history database, showing each entry's prefixed token and
 * its time as a friendly date. The inner adapter queries all rows once when it is built and
 * re-runs that query on every onResume, so new entries appear. The activity closes the cursor in
 * onDestroy. newView stores a ViewHolder in each view's tag, so bindView can fill rows without
 * repeating view lookups.
 */
package com.pelsavio.tmmssuite.supporttool.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.pelsavio.tmmssuite.tracker.BaseSherlockListActivity;

import java.sql.Date;

import constraints.DateFormatUtils;

import loghistory.HistoryDatabase;

import resources.LayoutIds;
import resources.ResourceIds;
import resources.ViewIds;

import app.util2.LogTag;

public class LogHistoryActivity extends BaseSherlockListActivity {

	private static final String TAG = LogTag
			.buildTag(LogHistoryActivity.class);
	private LogCursorAdapter adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.LOG_HISTORY);
		this.getSupportActionBar().setTitle(
				getString(ResourceIds.LOG_HISTORY_TITLE));
		// The list shows this view whenever the adapter has no rows.
		this.getListView().setEmptyView(findViewById(ViewIds.EMPTY_VIEW));
		adapter = new LogCursorAdapter(this, LayoutIds.LOG_HISTORY_ITEM);
		setListAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		adapter.getCount();
		return true;
	}

	@Override
	protected void onDestroy() {
		if (adapter != null && adapter.getCursor() != null
				&& !adapter.getCursor().isClosed()) {
			adapter.getCursor().close();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		// A menu item with id 12 is handled the same as the Up button.
		if (item.getItemId() == 12) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume()");
		super.onResume();
		adapter.refresh();
	}

	private class LogCursorAdapter extends SimpleCursorAdapter {
		private Cursor cursor;

		public LogCursorAdapter(Context context, int layout) {
			// No cursor and no column mapping are passed, because bindView fills both views itself
			// and initCursor attaches the cursor afterwards.
			super(context, layout, null, new String[] {}, new int[] {});
			cursor = HistoryDatabase.getInstance(getApplicationContext())
					.queryAll();
			initCursor();
		}

		public void refresh() {
			if (cursor != null && !cursor.isClosed()) {
				// requery reloads the same query in place; when the cursor is closed, only the
				// change notice is sent.
				cursor.requery();
			}
			adapter.notifyDataSetChanged();
		}

		public void initCursor() {
			changeCursor(cursor);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			// logTime is read as epoch milliseconds, the unit java.sql.Date's constructor expects.
			Long time = cursor.getLong(cursor.getColumnIndex("logTime"));
			String token = cursor.getString(cursor.getColumnIndex("Token"));
			Log.d(TAG, "log token is:" + token);
			// The prefix is joined with no separator, so a stored token abc shows as the prefix
			// text followed directly by abc.
			token = getString(ResourceIds.LOG_TOKEN_PREFIX) +  token;
			viewHolder.tokenView.setText(token);
			viewHolder.timeView.setText(DateFormatUtils.formatSmartDate(context, new Date(time)));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// super.newView inflates the item layout passed to the constructor.
			View view = super.newView(context, cursor, parent);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.timeView = ((TextView) (view
					.findViewById(ViewIds.TIME)));
			viewHolder.tokenView = ((TextView) (view
					.findViewById(ViewIds.TOKEN)));
			view.setTag(viewHolder);
			return view;
		}
	}

	/**
	 * Holds one row's two text views, so they are found only once per inflated view.
	 */
	class ViewHolder {
		TextView timeView;
		TextView tokenView;
	}
}
