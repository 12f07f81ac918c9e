/*
 * Lists the stored update logs and lets the user select rows. The adapter reads every record from
 * UpdateLogStore. newView attaches a LogItemHolder to each row, and bindView fills that holder
 * from a ThreatLogRecord. Clicks and long clicks share selectedItems, actionMode and handler from
 * BaseLogActivity. A long click adds the first item and starts selection, later taps add or remove
 * items and retitle the action mode, and a tap outside selection opens LogDetail.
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

import app.util2.LogTag;
import constraints.DateFormatUtils;
import history.ThreatLogRecord;
import app.scanhistory.UpdateLogStore;

public class UpdateLog extends BaseLogActivity {
    private static final String logTag = LogTag.buildTag(UpdateLog.class);

    static String getLogTag() {
        return logTag;
    }

    public class UpdateLogAdapter extends BaseLogActivity.LogListAdapter {

        /**
         * Queries all stored update logs into the cursor, then calls reloadCursor with that cursor
         * in place. The debug count prints -1 when the query returns null.
         */
        public UpdateLogAdapter(Context context, int layout) {
            super(context, layout);
            this.cursor = UpdateLogStore.queryAllLogs(context);

            Log.d(logTag, "LogListAdapter: count = " + (this.cursor == null? -1 : this.cursor.getCount()));
            reloadCursor();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            LogItemHolder holder = (LogItemHolder) view.getTag();
            ThreatLogRecord record = new ThreatLogRecord(cursor);
            int type = record.type;
            // 1: scheduled update, 2: manual update, otherwise server-driven update
            String typeDesc = type == 1? (String) getText(R.string.secheduletimeupdate) : (type == 2? (String) getText(R.string.manualupdate) : (String) getText(R.string.serverdriveupdate));

            holder.type = typeDesc;
            // The row text joins the type label, the log_sep string and the result. Type and
            // result are also kept on the holder so they can be sent to the detail screen.
            holder.typeView.setText(typeDesc + UpdateLog.this.getText(R.string.log_sep) + record.result);
            holder.timeView.setText(DateFormatUtils.formatSmartDate(appContext,record.time));
            holder.result = record.result;
            holder.index = record.index;

            // Rows are recycled, so both branches are needed: without the transparent reset, a
            // reused view would keep the selected background of an earlier row.
            if (selectedItems.contains(holder.index)) {
                view.setBackgroundResource(R.drawable.list_selector_background);
            } else {
                view.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = super.newView(context, cursor, parent);

            // The holder stored here through setTag is what bindView, onItemClick and
            // onItemLongClick read back with getTag.
            LogItemHolder holder = new LogItemHolder();
            holder.typeView  = (TextView) view.findViewById(R.id.scan_type);
            holder.timeView  = (TextView) view.findViewById(R.id.time);
            view.setTag(holder);
            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long index) {
            LogItemHolder holder = (LogItemHolder)view.getTag();

            // There are three cases: a selected row is deselected, an unselected row outside
            // selection opens the detail screen, and an unselected row during selection is added.
            // For example, with three rows selected, tapping one of them leaves two and the title
            // is formatted with "2"; tapping the last selected row ends the action mode instead.
            if (selectedItems.contains(holder.index)) {
                // Boxing the index makes this remove the matching value; on a List, a plain int
                // would be taken as a position.
                selectedItems.remove(Integer.valueOf(holder.index));
                if(selectedItems.size() <= 0) {
                    finishActionMode();
                }else {
                    int count = selectedItems.size();
                    String message = String.format(UpdateLog.this.getString(R.string.selected), String.valueOf(count));
                    actionMode.setTitle(message);
                }
                // Posting defers the refresh until this click callback has returned.
                handler.post(new Runnable(){
                    @Override
                    public void run() {
                        refreshAdapter();
                    }
                });
            } else {
                if (actionMode == null) {
                    if (!selectionEnabled) { /* Click to display log detail */
                        Intent intent = new Intent();

                        intent.putExtra("logcategory", "updatelog");
                        intent.putExtra("logtype", holder.type);
                        intent.putExtra("logresult", holder.result);
                        // The time is passed as the formatted text shown in the row, not as the
                        // raw stored time.
                        intent.putExtra("logtime", holder.timeView.getText());
                        intent.putExtra("logindex", holder.index);

                        intent.setClass(UpdateLog.this.getApplicationContext(), LogDetail.class);
                        startActivity(intent);
                    }
                } else {
                    /* Selection mode is active: add the item to the selection. */
                    selectedItems.add(holder.index);
                    int count = selectedItems.size();
                    String message = String.format(UpdateLog.this.getString(R.string.selected), String.valueOf(count));
                    actionMode.setTitle(message);
                    handler.post(new Runnable(){
                        @Override
                        public void run() {
                            refreshAdapter();
                        }
                    });
                }
            }
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
            LogItemHolder holder = (LogItemHolder)view.getTag();

            int index = holder.index;
            // An already selected row leaves the state unchanged. Returning true consumes the long
            // press, so no item click follows it.
            if (selectedItems.contains(index)) {
                return true;
            }

            selectedItems.add(index);

            // The size is 1 only when the set was empty before this press, so startSelection runs
            // once per selection session.
            if (selectedItems.size() == 1) {
                startSelection();
            }

            int count = selectedItems.size();
            String message = String.format(UpdateLog.this.getString(R.string.selected), String.valueOf(count));
            actionMode.setTitle(message);

            handler.post(new Runnable(){
                @Override
                public void run() {
                    refreshAdapter();
                }
            });

            return true;
        }
    }

    /**
     * index is the key stored in selectedItems and sent as logindex to LogDetail.
     */
    class LogItemHolder {
        TextView typeView;
        TextView timeView;

        String type;
        String result;
        int index;    // index in database
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already set while the base class runs
        // its own creation.
        logType = 1;

        super.onCreate(savedInstanceState);
        logAdapter = new UpdateLogAdapter(this, R.layout.threat_log_item);
        init();

    }
}
