/*
 * Lists blocked-site history records of one type, chosen by the WtpHistoryType extra, and lets the
 * user open a record's details or delete records. HistoryAdapter queries HistoryRecords, binds
 * each row, and also serves as the list's click and long-click listener. A long click starts a
 * selection action mode whose picked positions live in selectedPositions. Deletions run in
 * DeleteSelectedTask or DeleteAllTask behind a shared progress dialog, after which the cursor is
 * requeried and the menu rebuilt. For type 0 the password is treated as checked from the start;
 * otherwise deleting first goes through a password screen and resumes in onActivityResult.
 */
package com.pelsavio.tmmssuite.consumer.wtp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;

import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.tracker.BaseSherlockListActivity;

import app.zenlenor.ResTypeNames;
import app.wtp.store.HistoryRecords;
import app.util2.LogTag;
import constraints.DateFormatUtils;

import java.sql.Date;
import java.util.HashSet;

public class WtpHistoryActivity extends BaseSherlockListActivity {

    private static final String TAG = LogTag.buildTag(WtpHistoryActivity.class);

    /**
     * Managed dialog id passed to showDialog; this progress dialog is shared by both delete tasks
     * and dismissed in their onPostExecute.
     */
    private static final int DLG_DELETE_ALL_WAITING = 263;

    /**
     * Managed dialog id for the delete-all confirmation, whose OK button starts DeleteAllTask.
     */
    private static final int DLG_CONFIRM_ALL_DLEL = 265;

    /**
     * Menu item ids that also serve as request codes for the password screen, so onActivityResult
     * can resume the action that asked for the password.
     */
    protected static final int DELETE_SELECTED = 10;
    protected static final int BUTTON_CANCEL = 12;

    /**
     * Options-menu id for deleting every record of the current type; also used as a password
     * request code.
     */
    private static final int DELETE_ALL = 11;

    // request code of the detail screen
    private static final int REQ_DETAIL = 13;

    // result of the detail screen once its password has been checked
    private static final int RES_DETAIL_PASSWORD_CHECKED = 1;

    // result of the password check screen on success
    private static final int RES_PASSWORD_OK = 100;

    /**
     * 0 selects the type 0 history; any other value is queried and deleted as type 1.
     */
    private int historyType = 0;

    private HistoryAdapter adapter = null;

    /**
     * List positions, not row ids, of the rows picked in selection mode; created in onCreate and
     * emptied when the action mode is destroyed.
     */
    private HashSet<Integer> selectedPositions = null;
    private boolean selectionMode = false;
    private ActionMode actionMode = null;

    /**
     * Created on the UI thread, so posted runnables run there after the current click callback
     * returns.
     */
    private final Handler handler = new Handler();

    /**
     * Once true, deletes skip the password screen for the rest of this activity's life; the value
     * is also forwarded to the detail screen.
     */
    private boolean passwordChecked = false;

    /**
     * Cached row views, stored as each row's tag so bindView does not look them up again and click
     * handlers can recognise real rows.
     */
    private class ViewHolder {
        TextView timeView;
        TextView urlView;
        TextView typeView;
    }

    /**
     * The empty from/to arrays mean the base class binds no columns itself; all column-to-view
     * work happens in bindView.
     */
    private class HistoryAdapter extends SimpleCursorAdapter implements AdapterView.OnItemClickListener,
            AdapterView.OnItemLongClickListener {

        /**
         * Latest query result; updateCursor hands it to changeCursor, which makes it the adapter's
         * cursor and closes the previous one.
         */
        private Cursor cursor = null;

        public HistoryAdapter(Context context, int layout) {
            super(context, layout, null, new String[] {}, new int[] {});

            cursor = historyType == 0 ? HistoryRecords.queryByType(getApplicationContext(),
                    0) : HistoryRecords
                    .queryByType(getApplicationContext(), 1);
            updateCursor();
        }

        /**
         * Requeries the store for the current type and swaps the result in; used after deletions,
         * selection changes and on resume so the rows and their highlight redraw.
         */
        public void reloadCursor() {
            cursor = historyType == 0 ? HistoryRecords.queryByType(getApplicationContext(),
                    0) : HistoryRecords
                    .queryByType(getApplicationContext(), 1);
            updateCursor();
        }

        /**
         * Runs on DeleteAllTask's background thread and touches only the store, so the caller must
         * reload the cursor afterwards on the UI thread.
         */
        public void deleteAllLogs() {
            Log.d(TAG, "delete all privacy log from database");

            HistoryRecords.deleteByType(getApplicationContext(),
                    historyType == 0 ? 0 : 1);

        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();

            int type = cursor.getInt(cursor.getColumnIndex("Type"));

            holder.timeView.setText(DateFormatUtils.formatSmartDate(getApplicationContext(),
                    new Date(cursor.getLong(cursor.getColumnIndex("DateCreated")))));
            // Types 2 and 3 show the black-list label instead of a category.
            if (type == 2
                    || type == 3) {
                holder.typeView.setText(R.string.on_black_list);
            } else {
                int category = cursor.getInt(cursor.getColumnIndex("Category"));
                // Category -1 marks a custom category whose text is stored in Category_str; other
                // values are turned into a label by ResTypeNames.
                if (category == -1) {
                    String customCat = cursor.getString(cursor.getColumnIndex("Category_str"));
                    holder.typeView.setText(customCat);
                } else {
                    holder.typeView.setText(ResTypeNames.describeResType(category,
                            WtpHistoryActivity.this));
                }
            }
            holder.urlView.setText(cursor.getString(cursor.getColumnIndex("URL")));
            // The highlight is decided from the cursor position, so it matches the positions
            // stored by the click handlers.
            if (selectedPositions.contains(cursor.getPosition())) {
                view.setBackgroundResource(R.drawable.list_selector_background);
            } else {
                view.setBackgroundColor(
                        getResources().getColor(android.R.color.transparent));
            }
        }

        public Cursor getLogCursor() {
            return getCursor();
        }

        public void updateCursor() {
            changeCursor(cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = super.newView(context, cursor, parent);
            ViewHolder holder = new ViewHolder();
            holder.timeView = (TextView) view.findViewById(R.id.block_time);
            holder.typeView = (TextView) view.findViewById(R.id.block_type);
            holder.urlView = (TextView) view.findViewById(R.id.block_url);

            view.setTag(holder);
            return view;
        }

        /**
         * Builds the detail screen's extras from the row at position, with the same date
         * formatting and category rule as bindView, and passes the current password state; a
         * result of RES_DETAIL_PASSWORD_CHECKED is handled in onActivityResult.
         */
        private void openDetailActivity(int position) {

            Log.d(TAG, "start history detail info activity");
            Cursor cursor = getCursor();
            // Moves the adapter's cursor, which updateCursor set to the same object that
            // this.cursor reads below.
            cursor.moveToPosition(position);

            String category = "";
            int cat = this.cursor.getInt(this.cursor.getColumnIndex("Category"));
            if (cat == -1) {
                category = this.cursor.getString(this.cursor.getColumnIndex("Category_str"));
            } else {
                category = ResTypeNames.describeResType(cat,
                        WtpHistoryActivity.this);
            }
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), WtpLogDetailActivity.class);
            intent.putExtra("itemid", cursor.getInt(cursor.getColumnIndex("_id")));
            intent.putExtra(
                    "blocktime",
                    DateFormatUtils.formatSmartDate(getApplicationContext(),
                            new Date(cursor.getLong(cursor.getColumnIndex("DateCreated")))));
            intent.putExtra("blockurl", cursor.getString(cursor.getColumnIndex("URL")));
            intent.putExtra("category", category);
            intent.putExtra("detailType", cursor.getInt(cursor.getColumnIndex("Type")));
            intent.putExtra("risklevel", cursor.getString(cursor.getColumnIndex("Level")));
            intent.putExtra("isPwdChecked", passwordChecked);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent, REQ_DETAIL);

        }

        /**
         * Outside selection mode a tap opens the details; inside it, the tap toggles the tapped
         * position. Removing the last selection ends the action mode, which in turn clears the set
         * and resets selectionMode.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ViewHolder holder = (ViewHolder) view.getTag();
            // Views without a holder are ignored.
            if (holder != null) {
                if (!selectionMode) {
                    openDetailActivity(position);
                } else {
                    if (selectedPositions.contains(position)) {
                        selectedPositions.remove(position);
                        if (selectedPositions.size() <= 0) {
                            finishActionMode();
                        } else {
                            int count = selectedPositions.size();
                            String title = String.format(getString(R.string.selected),
                                    String.valueOf(count));
                            actionMode.setTitle(title);
                        }
                        // The requery is posted so it runs after this callback returns; it rebinds
                        // every row and so redraws the highlight.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                adapter.reloadCursor();
                            }
                        });
                    } else {
                        // selected
                        selectedPositions.add(position);
                        int count = selectedPositions.size();
                        String title = String.format(getString(R.string.selected),
                                String.valueOf(count));
                        actionMode.setTitle(title);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.reloadCursor();
                            }
                        });

                    }
                }
            }
        }

        /**
         * A long click on an already selected row is consumed without change. Otherwise the
         * position is added, and the first addition (size becomes 1) starts the action mode, so
         * actionMode is set before its title is updated. Returning true keeps the normal click
         * from also firing.
         */
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder != null) {
                if (selectedPositions.contains(position)) {
                    return true;
                }
            }
            selectedPositions.add(position);
            if (selectedPositions.size() == 1) {
                enterSelectionMode();
            }
            int count = selectedPositions.size();
            String title = String.format(getString(R.string.selected),
                    String.valueOf(count));
            actionMode.setTitle(title);
            handler.post(new Runnable() {

                @Override
                public void run() {
                    HistoryAdapter.this.reloadCursor();
                }
            });

            return true;
        }
    }

    /**
     * Finishing the mode triggers ActionModeCallback.onDestroyActionMode, which clears the
     * selection; the field is nulled so a repeated call does nothing.
     */
    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * While selecting, Back only ends the action mode and is consumed instead of closing the
     * activity.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                if (selectionMode) {
                    finishActionMode();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Handles two cases. The detail screen returning 1 marks the password as checked. The password
     * screen returning 100 resumes the action whose menu id was the request code: request 11
     * (DELETE_ALL) shows the delete-all confirmation, and request 10 (DELETE_SELECTED) starts
     * deleting the current selection. Other results change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("onActivityResult", "check resultCode" + resultCode);
        if (requestCode == REQ_DETAIL
                && (resultCode == RES_DETAIL_PASSWORD_CHECKED)) {
            passwordChecked = true;
            return;
        }
        if (RES_PASSWORD_OK == resultCode) {
            switch (requestCode) {
                case DELETE_ALL:
                    showDialog(DLG_CONFIRM_ALL_DLEL);
                    break;
                case DELETE_SELECTED:
                    showDialog(DLG_DELETE_ALL_WAITING);
                    new DeleteSelectedTask().execute();
                    break;
                default:
                    break;
            }
            passwordChecked = true;
        }
    }

    /**
     * The history type is read before the adapter is built, because the adapter's constructor
     * queries by historyType. Type 0 starts with the password treated as checked.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wtp_history_detail);
        historyType = getIntent().getIntExtra("WtpHistoryType", 0);
        if (0 == historyType) {
            getSupportActionBar().setTitle(R.string.wtp_log_title);
            passwordChecked = true;
        } else {
            getSupportActionBar().setTitle(R.string.pc_log_title);
        }

        getListView().setEmptyView(findViewById(R.id.empty));

        // The adapter is registered as the list adapter and as both item listeners, so taps and
        // long presses reach HistoryAdapter.
        adapter = new HistoryAdapter(this, R.layout.wtp_log_item);
        setListAdapter(adapter);
        getListView().setOnItemClickListener(adapter);
        getListView().setOnItemLongClickListener(adapter);
        selectedPositions = new HashSet<Integer>();
    }

    /**
     * Builds the managed dialogs for showDialog ids. The progress dialog cannot be cancelled, so
     * it stays until a delete task dismisses it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DLG_DELETE_ALL_WAITING:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.wait_deleting));
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                return dialog;
            case DLG_CONFIRM_ALL_DLEL:
                // OK starts the full delete; Cancel only closes the dialog.
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.confirm)
                        .setMessage(R.string.all_history_delete)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showDialog(DLG_DELETE_ALL_WAITING);
                                new DeleteAllTask().execute();
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create();
                return alertDialog;
            default:
                return null;
        }
    }

    /**
     * The delete submenu is added only when the list has rows. onResume and the delete tasks call
     * invalidateOptionsMenu, so the submenu appears or disappears as the count changes. Its own
     * item is shown as an always-visible action icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (adapter.getCount() > 0) {
            MenuItem item;

            SubMenu overflowMenu = menu.addSubMenu(R.string.delete_all);
            item = overflowMenu.add(Menu.NONE, DELETE_ALL, 0,
                    R.string.delete_all);
            item = overflowMenu.add(Menu.NONE, BUTTON_CANCEL, 0,
                    R.string.cancel);
            item = overflowMenu.getItem();
            item.setIcon(R.drawable.btn_action_delete).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return true;
    }

    /**
     * Closes the adapter's current cursor; earlier cursors were closed by changeCursor when they
     * were replaced.
     */
    @Override
    protected void onDestroy() {
        if (adapter != null && adapter.getCursor() != null && !adapter.getCursor().isClosed()) {
            adapter.getCursor().close();
        }
        super.onDestroy();
    }

    /**
     * DELETE_ALL goes straight to the confirmation when the password is known to be checked,
     * otherwise through the password screen; Cancel and Home leave the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == DELETE_ALL) {
            if (passwordChecked) {
                showDialog(DLG_CONFIRM_ALL_DLEL);
            } else {
                requestPasswordCheck(DELETE_ALL);
            }
            return true;
        } else if (item.getItemId() == BUTTON_CANCEL) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Requeries on each return so that changes to the store since the last query show up, and
     * rebuilds the menu for the new row count.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
        adapter.reloadCursor();
        invalidateOptionsMenu();
    }

    /**
     * The request code is the menu id that needs the password; onActivityResult uses it to
     * continue that action.
     */
    private void requestPasswordCheck(int request) {
        Intent intent = new Intent(this, ParentalControlLocalPasswordCheckActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, request);
    }
    
    /**
     * Called on the first selection; the title shows the selected count, for example "1" for one
     * row.
     */
    private void enterSelectionMode() {
        actionMode = startSupportActionMode(new ActionModeCallback());
        int count = selectedPositions.size();
        String title = String.format(getString(R.string.selected),
                String.valueOf(count));
        actionMode.setTitle(title);
        selectionMode = true;
    }

    /**
     * Deletes the rows at the selected positions. Positions are turned into row ids on the UI
     * thread in onPreExecute, where the cursor is used; the background step then deletes by id.
     */
    private class DeleteSelectedTask extends AsyncTask<Void, Void, Void> {

        private Integer[] selectedTemp = null;

        @Override
        protected void onPreExecute() {
            // With nothing selected, selectedTemp stays null and doInBackground deletes nothing,
            // but onPostExecute still runs.
            if (selectedPositions.size() <= 0) {
                return;
            }
            Integer[] positions = new Integer[selectedPositions.size()];
            selectedTemp = selectedPositions.toArray(positions);
            Cursor cursor = adapter.getLogCursor();
            // replace each selected list position by the row id stored there
            for (int index = 0; index < selectedTemp.length; index++) {
                cursor.moveToPosition(selectedTemp[index]);
                selectedTemp[index] = cursor.getInt(cursor.getColumnIndex("_id"));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (selectedTemp == null) {
                return null;
            }
            for (int i = 0; i < selectedTemp.length; i++) {
                HistoryRecords.deleteById(getApplicationContext(), selectedTemp[i]);
            }
            return null;
        }

        /**
         * Back on the UI thread, this hides the progress dialog, requeries, ends selection and
         * refreshes the menu.
         */
        @Override
        protected void onPostExecute(Void result) {
            dismissDialog(DLG_DELETE_ALL_WAITING);
            adapter.reloadCursor();
            finishActionMode();
            invalidateOptionsMenu();
            Toast toast = Toast.makeText(getApplicationContext(), R.string.deleted,
                    Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Deletes every record of the current type off the UI thread, then refreshes the same way as
     * DeleteSelectedTask without touching the selection.
     */
    private class DeleteAllTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            adapter.deleteAllLogs();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dismissDialog(DLG_DELETE_ALL_WAITING);
            adapter.reloadCursor();
            invalidateOptionsMenu();
            Toast toast = Toast.makeText(getApplicationContext(), R.string.deleted,
                    Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Action mode shown during selection; its menu reuses the DELETE_SELECTED and BUTTON_CANCEL
     * ids.
     */
    protected class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Delete runs at once if the password is known to be checked; otherwise it asks for
            // the password and continues in onActivityResult.
            if (item.getItemId() == DELETE_SELECTED) {
                if (passwordChecked) {
                    showDialog(DLG_DELETE_ALL_WAITING);
                    new DeleteSelectedTask().execute();
                } else {
                    requestPasswordCheck(DELETE_SELECTED);
                }
            } else if (item.getItemId() == BUTTON_CANCEL) {
                finishActionMode();
            }
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuItem item;

            SubMenu overflowMenu = menu.addSubMenu(R.string.delete);
            item = overflowMenu.add(Menu.NONE, DELETE_SELECTED, 0, R.string.delete);
            item = overflowMenu.add(Menu.NONE, BUTTON_CANCEL, 0,
                    R.string.cancel);
            item = overflowMenu.getItem();
            item.setIcon(R.drawable.btn_action_delete).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);

            return true;
        }

        /**
         * Runs however the mode ends (Back, Cancel, last row deselected, or a finished delete), so
         * the selection state is reset in one place.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            selectedPositions.clear();
            adapter.reloadCursor();
            selectionMode = false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }
    }
}
