/*
 * Lists the privacy scan history so the user can add entries to the approved store, either one by
 * one through selection mode or all at once. HistoryAdapter binds a history cursor to rows and
 * opens an entry's detail screen on a plain tap. A long press, a checkbox tap or a tap in
 * selection mode toggles the row's cursor position in the inherited selectedIds, and a refresh is
 * then posted so the checkmarks redraw. The approval hooks re-query the history and pass each row
 * to approveFromCursor, which writes it to PrivacyApprovedStore and sets its risk level to 0 in
 * ScanResultDatabase.
 */
package com.pelsavio.tmmssuite.consumer.scanner.privacy;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.pelsavio.tmmssuite.antimalware.ui.PrivacyEntity.AppType;
import com.pelsavio.tmmssuite.antimalware.ui.PrivacyEntity.ScanType;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import app.pattern.ScanResultDatabase;
import app.scanhistory.PrivacyApprovedStore;
import app.scanhistory.PrivacyScanHistory;
import constraints.DateFormatUtils;

import java.sql.Date;

public class PrivacyAddHistoryApprovalActivity extends PrivacyAddApprovalActivity {
    private HistoryAdapter adapter = null;

    private class HistoryAdapter extends SimpleCursorAdapter 
                                                                    implements 
                                                                    OnItemClickListener, OnItemLongClickListener {
        /**
         * Field initializers run before the constructor body, so this cursor exists when
         * initCursor hands it to the adapter. The same cursor is requeried on refresh rather than
         * replaced.
         */
        private final Cursor adapterCursor = PrivacyScanHistory.getInstance(PrivacyAddHistoryApprovalActivity.this.getApplicationContext())
                                                                                                                                        .queryAll();
        public HistoryAdapter(Context context, int layout) {
            // No column mapping is given because bindView fills each row itself.
            super(context, layout, null, new String[]{}, new int[]{});
            initCursor();
        }
        
        /**
         * Passes the row's fields to the detail screen; KEY_FROM_ADD_APPROVE marks that the screen
         * was opened from this list.
         */
        private void openDetail(int position) {
            Cursor curTmp = getCursor();
            curTmp.moveToPosition(position);
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), PrivacyAppDetailActivity.class);
            intent.putExtra("KEY_APP_NAME", 
                    curTmp.getString(curTmp.getColumnIndex("AppName")));
            intent.putExtra("KEY_PACKAGE_NAME", 
                    curTmp.getString(curTmp.getColumnIndex("PackageName")));
            intent.putExtra("KEY_FILE_PATH", 
                    curTmp.getString(curTmp.getColumnIndex("fileLocate")));
            intent.putExtra("KEY_LEAK_BITS", 
                    curTmp.getString(curTmp.getColumnIndex("MarsLeak")));
            intent.putExtra("KEY_TYPE", 
                    curTmp.getString(curTmp.getColumnIndex("Type")));
            intent.putExtra("KEY_RATING", 
                    curTmp.getInt(curTmp.getColumnIndex("MarsPrivacyRiskLevel")));
            intent.putExtra("KEY_FROM_ADD_APPROVE", 
                    true);
            startActivity(intent);
        }
        
        /**
         * requery reloads the existing cursor in place and is skipped once the cursor is closed;
         * the list is told to redraw either way.
         */
        public void refresh() {
            if (adapterCursor != null && !adapterCursor.isClosed()) {
                adapterCursor.requery();
            }
            getAdapter(PrivacyAddHistoryApprovalActivity.this).notifyDataSetChanged();
        }
        
        public void initCursor() {
            changeCursor(adapterCursor);
        }
        
        /**
         * Looks up the row's child views once and keeps them in a ViewHolder tag, which bindView
         * and the click handlers read back.
         */
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View retView = super.newView(context, cursor, parent);
            // build view holder
            ViewHolder holder = new ViewHolder();
            holder.nameView = (TextView) retView.findViewById(R.id.tv_item_name);
            holder.infoView = (TextView) retView.findViewById(R.id.tv_item_info);
            holder.checkBox = (ImageView) retView.findViewById(R.id.iv_item_selectbox);
            retView.setTag(holder);    
            return retView;
        }
        
        public void bindView(View view, Context context, Cursor curTmp) {
            // retrieve view holder
            ViewHolder holder = (ViewHolder) view.getTag();
            // retrieve information
            String  strType = curTmp.getString(curTmp.getColumnIndex("Type")),
                     strScanType = curTmp.getString(curTmp.getColumnIndex("ScanType"));
            // The stored time is read as milliseconds, since it is passed straight to a
            // java.sql.Date.
            Long        time = curTmp.getLong(curTmp.getColumnIndex("scanTime"));
            AppType type;
            ScanType scanType;
            String  packageName = "";
            // valueOf throws on unknown or null strings, so those fall back to NONE, which leaves
            // the shown name empty.
            try {
                type = AppType.valueOf(strType);
            } catch (Exception e) {
                type = AppType.NONE;
            }
            // APP rows show the AppName column and PACKAGE rows show the file location, so a
            // manual-scan PACKAGE row reads as the manual-scan label, ": ", then the path.
            if (type == AppType.APP) {
                packageName = curTmp.getString(curTmp.getColumnIndex("AppName"));
            } else if (type == AppType.PACKAGE) {
                packageName = curTmp.getString(curTmp.getColumnIndex("fileLocate"));
            }
            
            // Same fallback; any scan type other than REALTIME, including NONE, gets the
            // manual-scan label.
            try {
                scanType = ScanType.valueOf(strScanType);
            } catch (Exception e) {
                scanType = ScanType.NONE;
            }
            
            // set content
            String strInfo = 
                (scanType == ScanType.REALTIME ? getString(R.string.realtimescanlog) : getString(R.string.manualscanlog))
                + ": " + packageName;
            
            holder.infoView.setText(strInfo);
            holder.nameView.setText(DateFormatUtils.formatSmartDate(context, new Date(time)));
            
            // The checkbox image mirrors whether this row's cursor position is in selectedIds.
            if (selectedIds.contains(curTmp.getPosition())) {
                holder.checkBox.setImageResource(R.drawable.btn_check_box_selected);
            } else {
                holder.checkBox.setImageResource(R.drawable.btn_check_box);
            }
            
            // Captured as a final value because the listener runs later, after the cursor has
            // moved on to other rows.
            final int bindPosition = curTmp.getPosition();
            
            // Tapping the checkbox enters selection mode if needed, then replays a list item click
            // on the row (the checkbox's parent, cast as RelativeLayout), so onItemClick does the
            // toggling.
            holder.checkBox.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (!selectionMode) {
                        enterSelectionMode();
                    }
                    RelativeLayout itemLayout = (RelativeLayout) v.getParent();
                    getListView().performItemClick(itemLayout, bindPosition, 1);
                }
            });
        }
        
        /**
         * Outside selection mode a tap opens the detail screen, and inside it the tap toggles the
         * position. Removing the last selected position ends the mode, whose destroy callback
         * clears and refreshes; otherwise the title shows the new count.
         */
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // retrieve view holder
            ViewHolder viewHolder = (ViewHolder)view.getTag();
            if (viewHolder != null) {
                if (!selectionMode) {
                    openDetail(position);
                } else {
                    if (selectedIds.contains(position)) {
                        selectedIds.remove(position);
                        if (selectedIds.size() <= 0) {
                            finishActionMode();
                        } else {
                            int selectCnt = selectedIds.size();
                            String prefix = getString(R.string.selected);
                            String modeTitle = String.format(prefix, String.valueOf(selectCnt));
                            actionMode.setTitle(modeTitle);
                        }
                        // The redraw is posted so it runs after the current click handling
                        // returns.
                        handler.post(new Runnable() {
                                public void run() {
                                    getAdapter(PrivacyAddHistoryApprovalActivity.this).refresh();
                                }
                        });
                    } else {
                        selectedIds.add(position);
                        int selectCnt = selectedIds.size();
                        String prefix = getString(R.string.selected);
                        String modeTitle = String.format(prefix, String.valueOf(selectCnt));
                        actionMode.setTitle(modeTitle);
                        handler.post(new Runnable() {
                                public void run() {
                                    getAdapter(PrivacyAddHistoryApprovalActivity.this).refresh();
                                }
                        });
                    }
                }
            }
        }

        /**
         * A long press on a row that is already selected is consumed without change. Otherwise the
         * position is added first, so the first selection enters selection mode with a count of 1,
         * and the title is then set to the count again.
         */
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // retrieve view holder
            ViewHolder viewHolder = (ViewHolder)view.getTag();
            if (viewHolder != null) {
                if (selectedIds.contains(position) == true) return true;
            }
            
            selectedIds.add(position);
            
            if (selectedIds.size() == 1) enterSelectionMode();
                
            int selectCnt = selectedIds.size();
            String prefix = getString(R.string.selected);
            String modeTitle = String.format(prefix, String.valueOf(selectCnt));
            actionMode.setTitle(modeTitle);
            handler.post(new Runnable() {
                    public void run() {
                        refresh();
                    }
            });
            return true;
        }
    }
    
    /**
     * Per-row cache of child views, stored in the row's view tag.
     */
    class ViewHolder {
        TextView    nameView;
        TextView    infoView;
        ImageView   checkBox;
    }

    /**
     * Reads the row at the cursor's current position and stores it as approved. APP entries also
     * save the installed package's versionCode and versionName, so a package that is not installed
     * returns false with nothing written. Any other type is stored as a package by its path. On
     * success, the scan result at that file path gets risk level 0.
     */
    private boolean approveFromCursor(Cursor curTmp) {
        String  packageName = curTmp.getString(curTmp.getColumnIndex("PackageName")),
                            appName = curTmp.getString(curTmp.getColumnIndex("AppName")),
                            leakBits = curTmp.getString(curTmp.getColumnIndex("MarsLeak")),
                            filePath = curTmp.getString(curTmp.getColumnIndex("fileLocate")),
                            strType = curTmp.getString(curTmp.getColumnIndex("Type"));
        int  riskLevel = curTmp.getInt(curTmp.getColumnIndex("MarsPrivacyRiskLevel"));
        AppType type;
        try {
            type = AppType.valueOf(strType);
        } catch (Exception e) {
            type = AppType.NONE;
        }
        // approve this
        if (type == AppType.APP) {
            PackageManager pm = getPackageManager();
            PackageInfo pInfo = null;

            try {
                pInfo = pm.getPackageInfo(packageName, 0);
            } catch (NameNotFoundException e) {
                return false;
            }
            PrivacyApprovedStore.getInstance(PrivacyAddHistoryApprovalActivity.this)
                                       .addApp(packageName, pInfo.versionCode, pInfo.versionName, 
                                       appName, filePath, leakBits, riskLevel);
        } else {
            PrivacyApprovedStore.getInstance(PrivacyAddHistoryApprovalActivity.this)
                                       .addPackage(packageName, appName,  
                                       filePath, leakBits, riskLevel);
        }
        ScanResultDatabase.getInstance(getApplicationContext()).updateRiskLevel(filePath, 0);
        return true;
    }
    
    @Override
    protected void refreshList() {
        adapter.refresh();
    }
    
    @Override
    protected boolean approveAll() {
        PrivacyScanHistory store = PrivacyScanHistory.getInstance(getApplicationContext());
        Cursor curItem = store.queryAll();
        boolean isSuccess = false;
        if (curItem != null) {
            // Each row is tried even after failures, and the result is true if any row was
            // approved, so false, true gives true. The cursor is closed after the loop.
            for (curItem.moveToFirst(); !curItem.isAfterLast(); curItem.moveToNext()) {
                boolean result = approveFromCursor(curItem);
                if (!isSuccess) isSuccess = result;
            }
            curItem.close();
        }
        return isSuccess;
    }
    
    @Override
    protected boolean approveItem(int position) {
        PrivacyScanHistory store = PrivacyScanHistory.getInstance(getApplicationContext());
        Cursor curItem = store.queryAll();
        boolean isSuccess = false;
        if (curItem != null) {
            curItem.moveToPosition(position);
            isSuccess = approveFromCursor(curItem);
            curItem.close();
        }
        return isSuccess;
    }
    
    @Override
    protected int getItemCount() {
        // Counts rows in the adapter's cursor; the base class shows add-all only when this is
        // above zero.
        return adapter.getCount();
    }
    
    @Override
    protected void onDestroy() {
        // changeCursor(null) closes the old cursor, so the history cursor is released before the
        // activity goes away.
        adapter.changeCursor(null);
        super.onDestroy();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate sets the layout and selectedIds first, which bindView needs. The adapter
        // must exist before onResume, because refreshList calls adapter.refresh.
        super.onCreate(savedInstanceState);        
        adapter = new HistoryAdapter(PrivacyAddHistoryApprovalActivity.this, R.layout.privacy_add_approved_list_item);
        setListAdapter(adapter);
        // The adapter itself handles taps and long presses on rows.
        getListView().setOnItemClickListener(adapter);
        getListView().setOnItemLongClickListener(adapter);
    }
    
    /**
     * Static accessor that the adapter's click handlers and posted runnables use to reach the
     * activity's adapter.
     */
    static HistoryAdapter getAdapter(PrivacyAddHistoryApprovalActivity pahaActivity) {
        return pahaActivity.adapter;
    }
}
