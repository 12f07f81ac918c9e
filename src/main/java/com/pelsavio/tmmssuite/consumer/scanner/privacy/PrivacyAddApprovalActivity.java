/*
 * Base screen for adding items to the privacy approved list. A subclass supplies the list and the
 * refreshList, approveAll, approveItem and getItemCount hooks, and this class runs the selection
 * action mode, the menus, the dialogs and the background approval. Checked items collect in
 * selectedIds. The action-mode add button shows progress dialog 263 and runs AddSelectedTask,
 * while the options-menu "add all" opens confirmation dialog 264, whose OK starts AddAllTask. Both
 * tasks approve off the UI thread, then dismiss the progress dialog, refresh the list, set the
 * result code and finish the activity.
 */
package com.pelsavio.tmmssuite.consumer.scanner.privacy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;

import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.tracker.BaseSherlockListActivity;

import java.util.HashSet;

public abstract class PrivacyAddApprovalActivity extends BaseSherlockListActivity {
    /**
     * Origin read from the "AddFrom" extra; it picks the action bar title and the add-all
     * confirmation message.
     */
    private int addFrom = 0;
    /**
     * Cursor positions the user has checked; being a set, a position counts once, and its size
     * feeds the "selected" title. It stays null until onCreate runs.
     */
    protected HashSet<Integer> selectedIds = null;
    protected boolean selectionMode = false;
    /**
     * Non-null only while the selection action mode is open; finishActionMode clears it.
     */
    protected ActionMode actionMode = null;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it by
     * subclasses run on the UI thread.
     */
    protected Handler handler = new Handler();
    
    /**
     * Builds the selection-mode action bar: one add submenu, shown as an icon, where id 10
     * approves the selection and id 12 cancels.
     */
    protected class ActionModeCallback implements ActionMode.Callback {
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            SubMenu sm = menu.addSubMenu(R.string.add);
                    sm.add(Menu.NONE, 10, 0, R.string.add);
                    sm.add(Menu.NONE, 12, 0, R.string.cancel);
                    sm.getItem()
                                       .setIcon(R.drawable.btn_act_add)
                                       .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            return true;
        }
        
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }
        
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == 10) {
                // The progress dialog is shown before the task starts, and the task's
                // onPostExecute dismisses it.
                showDialog(263);
                new AddSelectedTask().execute();
            } else if (item.getItemId() == 12) {
                finishActionMode();
            }
            return true;
        }
        
        /**
         * Runs however the mode ends (cancel item, back key or finishActionMode), so clearing the
         * selection and redrawing here leaves no stale checkmarks.
         */
        public void onDestroyActionMode(ActionMode mode) {
            selectedIds.clear();
            refreshList();
            selectionMode = false;
        }
    }
    
    /**
     * Nulling actionMode turns a second call into a no-op instead of finishing the mode twice.
     */
    protected void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }
    
    /**
     * The "selected" string is used as a format pattern, filled with the current count as text.
     * The mode is started before the count is read, and selectionMode is set last.
     */
    protected void enterSelectionMode() {
        actionMode = startSupportActionMode(new ActionModeCallback());
        int selectCnt = selectedIds.size();
        String prefix = getString(R.string.selected);
        String modeTitle = String.format(prefix, String.valueOf(selectCnt));
        actionMode.setTitle(modeTitle);
        selectionMode = true;
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Back leaves selection mode without closing the activity; outside selection mode the
        // default key handling applies.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (selectionMode) {
                finishActionMode();
                return true;
            }
            break;
        }
        return super.dispatchKeyEvent(event); 
    }


    /**
     * Approves every item via approveAll in the background, then reports with a toast and
     * RESULT_OK, or with result code -9999, and closes the screen.
     */
    private class AddAllTask extends AsyncTask<Void, Void, Boolean> {
        protected Boolean doInBackground(Void... params) {
            return approveAll();
        }
        protected void onPostExecute(Boolean isSuccess) {
            dismissDialog(263);
            refreshList();
            if (isSuccess) {
                Toast.makeText(PrivacyAddApprovalActivity.this.getApplicationContext(), R.string.privacy_approve_all_added, Toast.LENGTH_SHORT)
                .show();
                setResult(RESULT_OK);
            } else {
                setResult(-9999);
            }
            finish();
        }
    }
    
    private class AddSelectedTask extends AsyncTask<Void, Void, Boolean> {
        protected Boolean doInBackground(Void... params) {
            boolean isSuccess = false;
            // isSuccess turns true at the first approved item and then stays true, so results
            // false, true, false give true. Every selected item is still attempted.
            for (Integer each: selectedIds) {
                boolean result = approveItem(each);
                if (!isSuccess) isSuccess = result; 
            }
            return isSuccess;
        }
        protected void onPostExecute(Boolean isSuccess) {
            dismissDialog(263);
            refreshList();
            if (isSuccess) {
                Toast.makeText(PrivacyAddApprovalActivity.this.getApplicationContext(), R.string.privacy_approve_added, Toast.LENGTH_SHORT)
                .show();
                setResult(RESULT_OK);
            } else {
                setResult(-9999);
            }
            finish();
        }
    }
    
    /**
     * approveAll and approveItem run on the tasks' background threads, while refreshList and
     * getItemCount are called on the UI thread.
     */
    protected abstract void refreshList();
    protected abstract boolean approveAll();
    protected abstract boolean approveItem(int index);
    protected abstract int getItemCount();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_add_approval);
        
        Intent intent = getIntent();
        addFrom = intent.getIntExtra("AddFrom", 0);          // 1: History, 2: Apps
        
        if (addFrom == 1) {
            getSupportActionBar().setTitle(R.string.privacy_scan_history);
        } else if (addFrom == 2) {
            getSupportActionBar().setTitle(R.string.installed_app_title);
        }
        ListView lv = getListView();
        View emptyView = findViewById(R.id.empty);
        lv.setEmptyView(emptyView);
        // selectedIds is created here, after the layout is set, so the callbacks that read it
        // later find it non-null.
        selectedIds = new HashSet<Integer>();
    }
    
    /**
     * Dialog 263 is a non-cancelable spinner shown while a task runs. Dialog 264 asks to confirm
     * adding all; any addFrom value other than 1 picks the installed-apps message.
     */
    protected Dialog onCreateDialog(int id) {
        switch(id) {
        case 263:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.wait_adding));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            return progressDialog;
        case 264:
            String addAll = getString((addFrom == 1) ? R.string.privacy_add_all_history
                                                    : R.string.privacy_add_all_installed);
            return new AlertDialog.Builder(PrivacyAddApprovalActivity.this)
                                      .setTitle(R.string.confirm)
                                      .setMessage(addAll)
                                      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        // The confirmation closes on click, and the progress
                                                        // dialog then covers the approval until AddAllTask
                                                        // finishes.
                                                        showDialog(263);
                                                        new AddAllTask().execute();
                                                    }
                                                })
                                      .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                }
                                             })
                                      .create();
        }
        return null;
    }
    
    /**
     * The add-all submenu appears only when the subclass reports at least one item; with an empty
     * list the menu stays empty.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        int count = getItemCount();
        if (count > 0) {
            SubMenu sm = menu.addSubMenu(R.string.add_all);
            sm.add(Menu.NONE, 11, 0, R.string.add_all);
            sm.add(Menu.NONE, 12, 0, R.string.cancel);
            sm.getItem().setIcon(R.drawable.btn_act_add)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }
    
    /**
     * Both home and cancel (12) close the screen without setting a result.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == 11) {
            showDialog(264);
            return true;
        }
        if (item.getItemId() == 12) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The list is re-read on every resume, so changes made while the screen was in the
        // background are shown.
        refreshList();
    }
}
