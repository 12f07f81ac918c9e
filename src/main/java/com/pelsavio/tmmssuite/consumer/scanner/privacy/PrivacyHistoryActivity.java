/*
 * Lists privacy scan history entries, opens a detail screen for a tapped entry, and deletes either
 * the whole history or a chosen set of entries. HistoryAdapter holds one cursor from the history
 * store, binds each row itself and handles both taps and long taps. A long tap starts a selection
 * mode. Positions then gather in selectedPositions, taps toggle them instead of opening details,
 * and the action mode title shows their count; ending the mode clears the set. Deletions run in
 * AsyncTasks behind a progress dialog, then requery the cursor and rebuild the options menu.
 */
package com.pelsavio.tmmssuite.consumer.scanner.privacy;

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

import app.scanhistory.PrivacyScanHistory;

import app.util2.LogTag;

import com.pelsavio.tmmssuite.antimalware.ui.PrivacyEntity;
import com.pelsavio.tmmssuite.feedback.RateDialogPopupController;
import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.tracker.BaseSherlockListActivity;

import constraints.DateFormatUtils;

import java.sql.Date;
import java.util.HashSet;

public class PrivacyHistoryActivity extends BaseSherlockListActivity {
	private static final String TAG = LogTag.buildTag(PrivacyHistoryActivity.class);
	
	private HistoryAdapter adapter = null;
	/**
	 * Cursor positions chosen in selection mode; bindView highlights rows in this set and
	 * DeleteSelectedTask reads it.
	 */
	private HashSet<Integer> selectedPositions = null;
	/**
	 * True from startSelectionMode until onDestroyActionMode; while true, taps toggle selection
	 * instead of opening details, and the back key ends the mode.
	 */
	private boolean selectionActive = false;
	private ActionMode actionMode = null;
	/**
	 * Created with the activity, so posted refreshes run on its thread after the current click
	 * callback returns.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Clearing the reference after finish makes repeated calls do nothing.
	 */
	private void finishActionMode() {
		if (this.actionMode != null) {
			this.actionMode.finish();
			this.actionMode = null;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// the back key leaves selection mode instead of the screen
		if (!this.selectionActive) {
			return super.dispatchKeyEvent(event);
		}
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			this.finishActionMode();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG,"onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_history);
		this.getSupportActionBar().setTitle(R.string.privacy_scan_history);
		getListView().setEmptyView(findViewById(R.id.empty));
		adapter = new HistoryAdapter(this, R.layout.privacy_history_item);
		setListAdapter(adapter);
		getListView().setOnItemClickListener(adapter);
		getListView().setOnItemLongClickListener(adapter);
		// The set is created here, before the list first lays out rows and bindView reads it.
		this.selectedPositions = new HashSet<Integer>();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			// 263 is the progress dialog shown around both delete tasks; it cannot be cancelled,
			// so it stays until onPostExecute dismisses it.
			case 263 : {
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(this.getString(R.string.wait_deleting_histories));
				pd.setIndeterminate(true);
				pd.setCancelable(false);
				return pd;
			}
			// 265 confirms deleting the whole history; OK shows dialog 263 before starting the
			// task so that the task's dismissDialog(263) has a dialog to close.
			case 265 : {
				return new AlertDialog.Builder(this) 
					.setTitle(R.string.confirm) 
					.setMessage(R.string.all_history_delete) 
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							PrivacyHistoryActivity.this.showDialog(263);
							new DeleteAllTask().execute();
						}
					}) 
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						} 
					})
					.create();
			}
			default :
				return null;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The submenu appears only when the history has rows; both delete tasks call
		// invalidateOptionsMenu, so this check runs again after a deletion.
		if (adapter.getCount() > 0) {
			SubMenu deleteMenu = menu.addSubMenu(R.string.delete_all); 
			// Item 11 asks for the delete-all confirmation and item 12 closes the screen, as
			// handled in onOptionsItemSelected.
			deleteMenu.add(0, 11, 0, R.string.delete_all);
			deleteMenu.add(0, 12, 0, R.string.cancel);
			deleteMenu.getItem().setIcon(R.drawable.btn_action_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}
	
	@Override
	protected void onDestroy() {		
		if (adapter != null && adapter.getCursor() != null) {
			if (!adapter.getCursor().isClosed()) {
				adapter.getCursor().close();
			}
		}
		super.onDestroy();	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
        	return true;
		}
		else if (item.getItemId() == 11) {
			this.showDialog(265);
        	return true;
		}
		else if(item.getItemId() == 12){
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
		Log.d(TAG,"onResume()");
		super.onResume();
		adapter.refresh();		
	}
	
	class ViewHolder {
		TextView scanTimeView;
		TextView appNameView;
	}
	
	private class HistoryAdapter extends SimpleCursorAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
		/**
		 * Queried once when the adapter is built; refresh requeries this cursor in place, and
		 * onDestroy closes it.
		 */
		private final Cursor cursor = PrivacyScanHistory.getInstance(PrivacyHistoryActivity.this.getApplicationContext()).queryAll();
		public HistoryAdapter(Context context, int layout) {
			super(context, layout, null, new String[] {}, new int[] {});
			loadCursor();
		}
		
		private void openDetail(int position){
			Log.d(TAG,"start privacy detail info activity");
			Cursor c = getCursor();
			// List positions match cursor rows, so the cursor is moved to the tapped row before
			// its columns, including _id, are copied into extras.
			c.moveToPosition(position);
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), PrivacyAppDetailActivity.class);
			intent.putExtra("KEY_APP_ID", c.getInt(c.getColumnIndex("_id")));
			
			intent.putExtra("KEY_APP_NAME", 
	     				c.getString(c.getColumnIndex("AppName")));
			intent.putExtra("KEY_PACKAGE_NAME", 
	    						c.getString(c.getColumnIndex("PackageName")));
			intent.putExtra("KEY_FILE_PATH", 
	    						c.getString(c.getColumnIndex("fileLocate")));
			intent.putExtra("KEY_LEAK_BITS", 
	    						c.getString(c.getColumnIndex("MarsLeak")));
			intent.putExtra("KEY_TYPE", 
	    						c.getString(c.getColumnIndex("Type")));
			intent.putExtra("KEY_RATING",
					 				c.getInt(c.getColumnIndex("MarsPrivacyRiskLevel")));	
			intent.putExtra("KEY_FROM_FOR_RATE", RateDialogPopupController.From.PRIVACY_SCAN_HISTORY);
			startActivity(intent);
		}
		
		public void refresh() {
			if (cursor != null && cursor.isClosed() == false) {
				cursor.requery();
			}
			// The cursor object stays the same after requery, so notifying the adapter redraws
			// every row, and this also repaints the selection highlights.
			adapter.notifyDataSetChanged();
		}
		
		public void deleteAllLogs() {
			Log.d(TAG,"delete all privacy log from database");
			// Runs on the DeleteAllTask background thread; the cursor is only requeried afterwards
			// in onPostExecute.
			PrivacyScanHistory.getInstance(PrivacyHistoryActivity.this.getApplicationContext()).clear();
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder holder = (ViewHolder) view.getTag();
			final String type = cursor.getString(cursor.getColumnIndex("Type"));
			Long scanTime = cursor.getLong(cursor.getColumnIndex("scanTime"));
			String scanType = cursor.getString(cursor.getColumnIndex("ScanType"));
			final String type2 = type;			
			String appName = "";
			PrivacyEntity.AppType curType;
			// valueOf throws on a null or unknown Type, so it falls back to NONE and the name
			// stays empty; a PACKAGE row shows its fileLocate column instead of AppName.
			try{
				curType = PrivacyEntity.AppType.valueOf(type2);
			}catch(Exception e){
				curType = PrivacyEntity.AppType.NONE;
			}	
			if(curType == PrivacyEntity.AppType.APP){
				appName = cursor.getString(cursor.getColumnIndex("AppName"));
			}else if(curType == PrivacyEntity.AppType.PACKAGE){
				appName = cursor.getString(cursor.getColumnIndex("fileLocate"));
			}			
			
			Log.d(TAG,"scan type is:"+scanType+"  appname is:"+appName);
			
			PrivacyEntity.ScanType curScanType;
			try{
				curScanType = PrivacyEntity.ScanType.valueOf(scanType);
			}catch(Exception e){
				curScanType = PrivacyEntity.ScanType.NONE;
			}
			
			// Only REALTIME gets the realtime label, while any other or unreadable ScanType gets
			// the manual label; for example, a REALTIME APP row reads as the realtime label, a
			// colon, a space and the AppName.
			if(curScanType == PrivacyEntity.ScanType.REALTIME){
				appName = PrivacyHistoryActivity.this.getString(R.string.realtimescanlog)+": "+appName;
			}else{
				appName = PrivacyHistoryActivity.this.getString(R.string.manualscanlog)+": "+appName;
			}
			
			holder.appNameView.setText(appName);
			// scanTime is treated as milliseconds since the epoch and wrapped in a java.sql.Date,
			// which is a java.util.Date, for formatting.
			holder.scanTimeView.setText(DateFormatUtils.formatSmartDate(context, new Date(scanTime)));
			
			// highlight rows that are selected for deletion
			if (PrivacyHistoryActivity.this.selectedPositions.contains(cursor.getPosition())) {
				view.setBackgroundResource(R.drawable.list_selector_background);
			}
			else {
				// Row views are reused, so an unselected row must be reset explicitly or it could
				// keep an old highlight.
				view.setBackgroundColor(PrivacyHistoryActivity.this.getResources().getColor(android.R.color.transparent));
			}
		}
		
		public void loadCursor() {
			changeCursor(cursor);
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = super.newView(context, cursor, parent);
			ViewHolder holder = new ViewHolder();
			holder.scanTimeView = (TextView) v.findViewById(R.id.tv_scan_time);
			holder.appNameView = (TextView) v.findViewById(R.id.tv_app_name);
			v.setTag(holder);
			return v;
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			ViewHolder tag = (ViewHolder) v.getTag();
			if(tag != null){
				if (!selectionActive) {
					openDetail(position);			
				}else{
					// In selection mode a tap toggles the position. Removing the last one ends the
					// action mode, whose destroy callback clears the set and refreshes. Otherwise
					// the title is rebuilt from the new count, so deselecting one of three rows
					// shows 2.
					if(selectedPositions.contains(position)){
						selectedPositions.remove(position);
						if(selectedPositions.size() <=0){
							finishActionMode();
						}else{
							int count = selectedPositions.size();
			    		    String selected = String.format(PrivacyHistoryActivity.this.getString(R.string.selected), String.valueOf(count));
			    		    actionMode.setTitle(selected);
						}
						
						// The refresh is queued on the handler, so it runs after this click has
						// been handled.
						handler.post(new Runnable() {
							public void run() {
								adapter.refresh();
							} 
						});
					}else{
						selectedPositions.add(position);
						int count = selectedPositions.size();
		    		    String selected = String.format(PrivacyHistoryActivity.this.getString(R.string.selected), String.valueOf(count));
		    		    actionMode.setTitle(selected);
						
						handler.post(new Runnable() {
							public void run() {
								adapter.refresh();
							} 
						});
					}
				}
			}			
		}
		
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
			ViewHolder tag = (ViewHolder) v.getTag();
			// A long tap on a row that is already selected is consumed without any change.
			if (tag != null && selectedPositions.contains(position)) {
				return true;
			}
			selectedPositions.add(position);
			// Only the first selected position starts the action mode, which creates actionMode
			// and sets selectionActive; later long taps just add to the set, so long taps on two
			// different rows give a count of 2.
			if (selectedPositions.size() == 1) {
				PrivacyHistoryActivity.this.startSelectionMode();
			}
			
			int count = selectedPositions.size();
    	    String selected = String.format(PrivacyHistoryActivity.this.getString(R.string.selected), String.valueOf(count));
    	    actionMode.setTitle(selected);
						
    	    handler.post(new Runnable() {
				public void run() {
					HistoryAdapter.this.refresh();					
				}
			});
			return true;
		}
	}
	
	private class DeleteAllTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the main thread; the cursor and views are only touched in onPostExecute,
			// which runs on the main thread.
			adapter.deleteAllLogs();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			PrivacyHistoryActivity.this.dismissDialog(263);
			adapter.refresh();
			invalidateOptionsMenu();
			Toast.makeText(getApplicationContext(), R.string.deleted, Toast.LENGTH_SHORT).show();
		}
	}
	
	private class DeleteSelectedTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Copies the selected set into an array, whose order follows the HashSet and is not
			// fixed, and passes it to the history store's deleteByIds.
			Integer[] ids = new Integer[selectedPositions.size()];
			ids = selectedPositions.toArray(ids);
			PrivacyScanHistory.getInstance(PrivacyHistoryActivity.this.getApplicationContext()).deleteByIds(ids);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			PrivacyHistoryActivity.this.dismissDialog(263);
			adapter.refresh();
			// Finishing the mode runs onDestroyActionMode, which clears the selection and leaves
			// selection mode.
			finishActionMode();			
			invalidateOptionsMenu();
			Toast.makeText(getApplicationContext(), R.string.deleted, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void startSelectionMode() {
		// The mode's menu comes from ActionModeCallback, and the title is set at once to the
		// current count, which is 1 when this is called from the first long tap.
		actionMode = this.startSupportActionMode(new ActionModeCallback());
		int count = selectedPositions.size();
	    String selected = String.format(PrivacyHistoryActivity.this.getString(R.string.selected), String.valueOf(count));
	    actionMode.setTitle(selected);
		selectionActive = true;
	}
	
	protected class ActionModeCallback implements ActionMode.Callback {
	    @Override
	    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	        	// The delete task's onPostExecute closes the mode; cancel closes it at once.
	        	if(item.getItemId() == 10){
	            	PrivacyHistoryActivity.this.showDialog(263);
	                new DeleteSelectedTask().execute();   	
	        	} else if(item.getItemId() == 12){
	        		finishActionMode();
	        	}
	        	return true;
	    }

	    @Override
	    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	    	// Item 10 deletes the selection and item 12 cancels, as handled in
	    	// onActionItemClicked.
	    	SubMenu deleteMenu = menu.addSubMenu(R.string.delete); 
			deleteMenu.add(0, 10, 0, R.string.delete);
			deleteMenu.add(0, 12, 0, R.string.cancel);
			deleteMenu.getItem().setIcon(R.drawable.btn_action_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        return true;
	    }
	    @Override
	    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	        return true;
	    }

	    @Override 
	    public void onDestroyActionMode(ActionMode mode) {
	    	// Runs however the mode ends, whether by back key, cancel, deselecting the last row or
	    	// a finished delete, so this is the one place the selection state is reset.
	    	selectedPositions.clear();
	    	adapter.refresh();
	    	selectionActive = false;
	    }
	}
}
