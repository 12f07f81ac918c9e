package com.pelsavio.tmmssuite.consumer.scanner.threat;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

import java.util.ArrayList;
import java.util.List;

import app.scanhistory.ScanLogResolver;
import app.scanhistory.UpdateLogStore;

/**
 * A log list (logType 0 scan log, 1 update log) whose rows can be selected with a long press and
 * deleted from the action mode. Subclasses set logType before super.onCreate, then set
 * logAdapter and call init.
 */
public abstract class BaseLogActivity extends AppCompatActivity {
    private static final int MENU_DELETE = 1;

    protected int logType = 0;
    protected LogListAdapter logAdapter = null;
    protected final List<Integer> selectedItems = new ArrayList<>();
    protected ActionMode actionMode = null;
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected boolean selectionEnabled = false;
    protected ListView listView = null;
    protected Context appContext = null;

    /** The rows of one log; the subclass fills cursor in its constructor and binds the rows. */
    public abstract class LogListAdapter extends CursorAdapter
            implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
        protected Cursor cursor;
        private final int layout;

        public LogListAdapter(Context context, int layout) {
            super(context, null, 0);
            this.layout = layout;
        }

        /** Shows the current cursor; a null cursor shows an empty list. */
        public void reloadCursor() {
            changeCursor(cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(layout, parent, false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        listView = new ListView(this);
        setContentView(listView);
    }

    /** Puts the adapter in the list. */
    protected void init() {
        listView.setAdapter(logAdapter);
        listView.setOnItemClickListener(logAdapter);
        listView.setOnItemLongClickListener(logAdapter);
    }

    /** Back from LogDetail, which may have deleted the entry: shows the stored records. */
    @Override
    protected void onResume() {
        super.onResume();
        refreshAdapter();
    }

    /** Re-reads the log and redraws the rows, e.g. after the selection changed. */
    protected void refreshAdapter() {
        if (logAdapter == null) {
            return;
        }
        Cursor fresh = logType == 0 ? ScanLogResolver.queryAll(this) : UpdateLogStore.queryAllLogs(this);
        logAdapter.cursor = fresh;
        logAdapter.reloadCursor();
    }

    protected void startSelection() {
        selectionEnabled = true;
        actionMode = startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.delete)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() != MENU_DELETE) {
                    return false;
                }
                deleteSelected();
                mode.finish();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                actionMode = null;
                selectionEnabled = false;
                selectedItems.clear();
                refreshAdapter();
            }
        });
    }

    protected void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /** Deletes the selected log entries. */
    protected void deleteSelected() {
        for (Integer id : selectedItems) {
            if (logType == 0) {
                ScanLogResolver.deleteById(this, id);
            } else {
                UpdateLogStore.deleteLogById(this, id);
            }
        }
        selectedItems.clear();
        refreshAdapter();
    }

    @Override
    protected void onDestroy() {
        if (logAdapter != null) {
            logAdapter.changeCursor(null);
        }
        super.onDestroy();
    }
}
