/*
 * Lists scan-history records from ScanLogResolver and handles taps and long presses on them.
 * BaseLogActivity supplies the list, the selection set, the action mode and the handler. The
 * adapter's ScanLogListAdapter binds each cursor row into a ViewHolder that it keeps as the view
 * tag. The click handlers read that holder either to open LogDetail with the record's fields or to
 * add or remove the record id in the multi-selection. Selection changes update the action-mode
 * title and post an adapter refresh.
 */
package com.pelsavio.tmmssuite.consumer.scanner.threat;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

import constraints.DateFormatUtils;
import app.scanhistory.ScanLogResolver;
import scanrecord.ScanLogRecord;
import app.util2.LogTag;

public class ScanLog extends BaseLogActivity {
    private static final String TAG = LogTag.buildTag(ScanLog.class);

    public class ScanLogListAdapter extends BaseLogActivity.LogListAdapter {

        public ScanLogListAdapter(final Context context, final int layout) {
            super(context, layout);

            // Queries every scan record once when the adapter is built; the count logs as -1 if
            // the query returns null.
            this.cursor = ScanLogResolver.queryAll(context);
            Log.d(TAG, "LogListAdapter: count = " + (this.cursor == null ? -1 : this.cursor.getCount()));

            reloadCursor();
        }

        @Override
        public void bindView(final View v, final Context context, final Cursor cursor) {
            final ViewHolder vh = (ViewHolder) v.getTag();
            final ScanLogRecord logRecord = new ScanLogRecord(cursor);

            final String sLogType;
            // Type 2 is manual, 3 is automatic, and any other value is labelled real-time.
            if (logRecord.type == 2) {
                sLogType = (String) ScanLog.this.getText(R.string.manualscanlog);
            } else if (logRecord.type == 3) {
                sLogType = (String) ScanLog.this.getText(R.string.autoscanlog);
            } else {
                sLogType = (String) ScanLog.this.getText(R.string.realtimescanlog);
            }
            // The title shows the first two pipe fields, e.g. result "Foo|com.example.app" gives
            // the type label, the separator, then "Foo|com.example.app".
            String[] result = logRecord.result.split("\\|");
            String content = (result[0] + "|" + result[1]).trim();
            vh.logType = sLogType;
            vh.titleView.setText(sLogType + ScanLog.this.getText(R.string.log_sep) + content);
            vh.installType = logRecord.installType;
            // This formatted time text is what is later passed to LogDetail as "logtime".
            vh.timeView.setText(DateFormatUtils.formatSmartDate(
                    ScanLog.this.appContext, logRecord.time));
            vh.logResult = logRecord.result;
            vh.logIndex = logRecord.id;
            // Rows are recycled, so the background is set both ways to keep highlights only on
            // selected records.
            if (ScanLog.this.selectedItems.contains(vh.logIndex)) {
                v.setBackgroundResource(R.drawable.list_selector_background);
            } else {
                v.setBackgroundColor(getResources().getColor(
                        android.R.color.transparent));
            }
        }

        @Override
        public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
            final View view = super.newView(context, cursor, parent);

            // The holder is stored as the view tag so bindView and the click handlers can read the
            // row's record data.
            final ViewHolder vh = new ViewHolder();
            vh.titleView = (TextView) view.findViewById(R.id.scan_type);
            vh.timeView = (TextView) view.findViewById(androidx.loader.R.id.time);
            view.setTag(vh);

            return view;
        }

        /**
         * Callback when an item is clicked.
         */
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            final ViewHolder vh = (ViewHolder) view.getTag();

            // Tapping a selected row deselects it; an empty selection ends the action mode,
            // otherwise the title shows the new count.
            if (ScanLog.this.selectedItems.contains(vh.logIndex)) {
                // Boxed so the List removes the matching id rather than the element at that
                // position.
                ScanLog.this.selectedItems.remove(Integer.valueOf(vh.logIndex));
                if (ScanLog.this.selectedItems.size() <= 0) {
                    ScanLog.this.finishActionMode();
                } else {
                    final int count = ScanLog.this.selectedItems.size();
                    final String title = String.format(ScanLog.this.getString(R.string.selected), String.valueOf(count));
                    ScanLog.this.actionMode.setTitle(title);
                }
                // The refresh is posted to the handler, so it runs after this click callback has
                // returned.
                ScanLog.this.handler.post(new Runnable() {

                    @Override
                    public void run() {
                        refreshAdapter();
                    }

                });
                return;
            }

            // Outside action mode a tap opens LogDetail unless selection is enabled; the extra
            // keys match those that LogDetail reads.
            if (ScanLog.this.actionMode == null) {
                if (!ScanLog.this.selectionEnabled) {
                    final Intent intent = new Intent();
                    intent.putExtra("logcategory", "scanlog");
                    intent.putExtra("logtype", vh.logType);
                    intent.putExtra("logresult", vh.logResult);
                    intent.putExtra("logtime", vh.timeView.getText());
                    intent.putExtra("loginstalltype", vh.installType);
                    intent.putExtra("logindex", vh.logIndex);
                    intent.setClass(ScanLog.this.getApplicationContext(), LogDetail.class);
                    ScanLog.this.startActivity(intent);
                }
                return;
            }

            // In action mode, tapping an unselected row adds it and updates the title count.
            ScanLog.this.selectedItems.add(vh.logIndex);
            final int count = ScanLog.this.selectedItems.size();
            final String title = String.format(ScanLog.this.getString(R.string.selected), String.valueOf(count));
            ScanLog.this.actionMode.setTitle(title);
            ScanLog.this.handler.post(new Runnable() {

                @Override
                public void run() {
                    refreshAdapter();
                }

            });
        }

        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            final ViewHolder vh = (ViewHolder) view.getTag();
            final int logIndex = vh.logIndex;

            // A long press on a row that is already selected is consumed without changing the
            // selection.
            if (ScanLog.this.selectedItems.contains(logIndex)) {
                return true;
            }

            ScanLog.this.selectedItems.add(logIndex);
            // Only the first selected item starts selection; later long presses reuse the existing
            // actionMode.
            if (ScanLog.this.selectedItems.size() == 1) {
                ScanLog.this.startSelection();
            }
            final int count = ScanLog.this.selectedItems.size();
            final String title = String.format(ScanLog.this.getString(R.string.selected), String.valueOf(count));
            ScanLog.this.actionMode.setTitle(title);
            ScanLog.this.handler.post(new Runnable() {

                @Override
                public void run() {
                    refreshAdapter();
                }

            });
            return true;
        }

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        logType = 0;
        super.onCreate(savedInstanceState);
        // The adapter is created before init().
        this.logAdapter = new ScanLogListAdapter(this, R.layout.threat_log_item);
        init();
    }

    /**
     * Per-row data copied from the cursor in bindView, so click handlers can use it without
     * re-reading the cursor.
     */
    class ViewHolder {
        TextView titleView;
        TextView timeView;
        /**
         * The record id, used both for selection membership and as "logindex" for deletion in
         * LogDetail.
         */
        int logIndex;
        String logResult;
        String logType;
        int installType;
    }
}
