/*
 * Shows one editable URL list, either the deny list or the allow list, read through a cursor
 * adapter from one of four UrlListBase stores picked by listType and funcType. Users add rows from
 * the add row, long-press rows to start a multi-select action mode, edit a single selected row,
 * delete the selected rows, or delete all rows. When useDialogs is false, each action first
 * launches a password-check activity with a request code, and onActivityResult turns result code
 * 100 into the matching dialog or task. Deletions run in AsyncTasks behind progress dialog 263 and
 * then refresh the adapter and the options menu. selectedPositions is shared by the adapter, the
 * action mode callback, the edit dialog and the delete task.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import app.db.model.BookmarkRecord;
import app.wtp.store.PcAllowList;
import app.wtp.store.PcDenyList;
import app.wtp.store.UrlListBase;
import app.wtp.store.WtpAllowList;
import app.wtp.store.WtpDenyList;

import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.wtp.accessibility.IMAccessibility;

import java.util.HashSet;

public class WtpBWListActivity extends AppCompatActivity {

	/**
	 * _id of the row being edited, read from the cursor when dialog 259 is created or prepared;
	 * the edit save button updates this id.
	 */
	private int selectedId;
	private ListView listView;
	private ExceptionListAdapter adapter;
	private ActionMode actionMode = null;
	/**
	 * Cursor positions, not row ids, of the marked rows; created in initViews and cleared in
	 * onDestroyActionMode.
	 */
	private HashSet<Integer> selectedPositions = null;
	// 1: deny list, 2: allow list
	private int listType = 1;
	/**
	 * A value of 1 selects the Wtp stores and sets useDialogs in initViews; any other value
	 * selects the Pc stores and requires the password check.
	 */
	private int funcType = 1;
	private RelativeLayout addItemLayout;
    private ImageView addIcon;
    private TextView addText;
    /**
     * True means actions open their dialogs directly. It becomes true from funcType 1 or after a
     * passed password check, and nothing here resets it.
     */
    private boolean useDialogs = false;
    /**
     * True between enableSelectionMode and onDestroyActionMode; it gates item clicks and the back
     * key.
     */
    private boolean inSelectionMode = false;
    /**
     * Built during activity construction on the main thread, so runnables posted to it run on the
     * UI thread.
     */
    private final Handler mainHandler = new Handler();

	/**
	 * Stored as the row view's tag by newView so bindView reuses the found TextViews.
	 */
	private class ViewHolder {
		TextView nameView;
		TextView urlView;
		int exceptionType;
	}
	
	/**
	 * Finishing the mode fires onDestroyActionMode, which clears the selection. Setting the field
	 * to null stops a second finish and makes updateActionModeTitle do nothing.
	 */
	private void closeActionMode() {
    	if(null != actionMode) {
    		actionMode.finish();
    		actionMode = null;
    	}
    }
	
	/**
	 * This method is used for local password checking. 
	 * @param requestCode  the id that used to indicate the caller, the result in OnActivityResult will separate into two types by the request code.
	 */
	private void startPasswordCheckActivity(int requestCode) {
		// CLEAR_TOP removes any activities above an existing password-check instance, so only one
		// check is active.
		Intent intent = new Intent(this,
				ParentalControlLocalPasswordCheckActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Request codes are 258 add, 259 edit, 260 delete selected and 261 delete all;
	 * onActivityResult maps them back to the matching action.
	 */
	private void launchPasswordCheck(int requestCode) {		
		startPasswordCheckActivity(requestCode);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back during selection only leaves the action mode and consumes the key, so the activity
		// is not finished.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && inSelectionMode){
			closeActionMode();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
		Log.d("onActivityResult", "check resultCode" + resultCode);
	    // Only result code 100 counts as a passed check; any other code leaves useDialogs
	    // unchanged and opens nothing.
	    if(100 == resultCode)
	    {
	    	switch(requestCode)
	    	{
	    	case(258):
	    		showDialog(258);
	    		break;
	    	// showDialog creates and prepares the edit dialog from selectedPositions before
	    	// closeActionMode clears them. Swapping these two calls would leave the dialog with no
	    	// row to load.
	    	case(259):
	    		showDialog(259);
	    		closeActionMode();
	    		break;
	    	// Request 260 has no dialog of its own: it shows progress 263 and starts the delete
	    	// task directly.
	    	case(260):
	    		showDialog(263);
	    		DeleteSelectedTask task = new DeleteSelectedTask();
	            task.execute();
	    		break;
	    	case(261):
	    		showDialog(261);
	    		break;
	    	}

	    	// After one passed check, later actions in this activity skip the password step.
	    	useDialogs = true;
	    }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(com.pelsavio.tmmssuite.oemkddi.jp.R.drawable.ico_action_bar_tball);
        setContentView(com.pelsavio.tmmssuite.oemkddi.jp.R.layout.wtp_bw_list);

        // initViews must run first, since it reads listType and funcType and finds listView;
        // setupActionBar and loadAdapter depend on those values.
        initViews();
        setupActionBar();
        loadAdapter();
	}
	
	private boolean isValidUrl(String url) {
        if (url == null) {
            return false;
        } else if (url.trim().length() <= 0) {
            return false;
        } else if (url.trim().matches("http://")) {
            return false;
        }
        return true;
    }
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case 258: {
			// add url
			LayoutInflater factory = LayoutInflater.from(this);
            final View dialogView = factory.inflate(
                    com.pelsavio.tmmssuite.oemkddi.jp.R.layout.add_url_exception, null);
            
            EditText et = (EditText) dialogView.findViewById(com.pelsavio.tmmssuite.oemkddi.jp.R.id.alitem_name);
			et.setText("");
			et.requestFocus();
            et = (EditText) dialogView.findViewById(com.pelsavio.tmmssuite.oemkddi.jp.R.id.alitem_url);
			// Prefilled so the user only types the host part; isValidUrl rejects the value if it
			// is left unchanged.
			et.setText("http://");
            dialog = new AlertDialog.Builder(this)
            	.setTitle(getString(com.pelsavio.tmmssuite.oemkddi.jp.R.string.Add_URL))
           		.setView(dialogView)
                .setPositiveButton(com.pelsavio.tmmssuite.oemkddi.jp.R.string.save,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String name = ((EditText) dialogView
                            		.findViewById(com.pelsavio.tmmssuite.oemkddi.jp.R.id.alitem_name)).getText()
                                    .toString();
                            String url = ((EditText) dialogView
                                    .findViewById(com.pelsavio.tmmssuite.oemkddi.jp.R.id.alitem_url)).getText()
                                    .toString();
                            if (name.length() <= 0) {
                                name = "";
                            }
                            if (url.length() <= 0) {
                                url = "";
                            }
                            // On invalid input the toast shows and the method returns, but
                            // AlertDialog buttons dismiss the dialog anyway, so the typed text is
                            // gone.
                            if (!isValidUrl(url))
                            {
                                Toast.makeText(getApplicationContext(),							    
                                		com.pelsavio.tmmssuite.oemkddi.jp.R.string.Invalid_URL,
                                		Toast.LENGTH_LONG).show();
                                return;
                            }

                            Toast toast;
                            // On success the menu is invalidated as well, because the delete-all
                            // item only exists when the adapter count is above zero.
                            if (!adapter.source.addUrl(url, name)) {
                                toast = Toast.makeText(getApplicationContext(),
                                		com.pelsavio.tmmssuite.oemkddi.jp.R.string.add_exception_failed,
                                		Toast.LENGTH_LONG);
                            } else {
                            	 // refresh cursor adapter
                            	adapter.refresh();
                            	invalidateOptionsMenu();
                            	// The success message follows listType: 1 gives the blocked text,
                            	// and any other value gives the approved text.
                            	int msgId = (listType==1)
                            			?com.pelsavio.tmmssuite.oemkddi.jp.R.string.wtp_url_blocked_added
                            					:com.pelsavio.tmmssuite.oemkddi.jp.R.string.wtp_url_approved_added;
                                toast = Toast.makeText(getApplicationContext(), msgId, Toast.LENGTH_SHORT);
                            }
                            toast.show();
                        }
                    }).setNegativeButton(com.pelsavio.tmmssuite.oemkddi.jp.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    }).create();
			break;	
		}
		
		case 259: {
			// edit url
			LayoutInflater factory = LayoutInflater.from(this);
            final View dialogView = factory.inflate(
                    com.pelsavio.tmmssuite.oemkddi.jp.R.layout.add_url_exception, null);
            // restore edit text data from cursor while orientation change
            Cursor cursor = adapter.getCursor();
            // The Edit item only appears with exactly one selection, so the first element of the
            // set is that row. With no selection the method returns null and no dialog is shown.
            if (selectedPositions != null && selectedPositions.size() > 0) {
                cursor.moveToPosition(selectedPositions.iterator().next());
            	selectedId = cursor.getInt(cursor.getColumnIndex("_id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String url = cursor.getString(cursor.getColumnIndex("url"));
                ((EditText) dialogView.findViewById(com.pelsavio.tmmssuite.oemkddi.jp.R.id.alitem_name)).setText(name);
          		((EditText) dialogView.findViewById(com.pelsavio.tmmssuite.oemkddi.jp.R.id.alitem_url)).setText(url);
            } else {
            	Log.d("WtpBWListActivity", "Wrong in restoring managed dialogs.");
            	return null;
            }
            dialog = new AlertDialog.Builder(this).setTitle(getString(com.pelsavio.tmmssuite.oemkddi.jp.R.string.Edit_URL))
                    .setView(dialogView).setPositiveButton(com.pelsavio.tmmssuite.oemkddi.jp.R.string.save,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    String name = ((EditText) dialogView.findViewById(
                                    		com.pelsavio.tmmssuite.oemkddi.jp.R.id.alitem_name)).getText().toString();
                                    String url = ((EditText) dialogView
                                            .findViewById(com.pelsavio.tmmssuite.oemkddi.jp.R.id.alitem_url)).getText()
                                            .toString();
                                    if (name.length() <= 0) {
                                        name = "";
                                    }
                                    if (url.length() <= 0) {
                                        url = "";
                                    }
                                    
                                    if (!isValidUrl(url))
                                    {
                                        Toast.makeText(getApplicationContext(),							    
                                        		com.pelsavio.tmmssuite.oemkddi.jp.R.string.Invalid_URL,
                                        		Toast.LENGTH_LONG).show();
                                        return;
                                    }

                                    Toast toast;
                                    // The update targets selectedId, captured when the dialog was
                                    // filled, not a cursor position.
                                    if (!adapter.source.updateUrl(selectedId, url, name)) {
                                        toast = Toast.makeText(getApplicationContext(),
                                        		com.pelsavio.tmmssuite.oemkddi.jp.R.string.add_exception_failed,
                                        		Toast.LENGTH_LONG);
                                    } else {
                                		// No menu invalidation is needed here, because an edit
                                		// does not change the row count.
                                		adapter.refresh();
                                        toast = Toast.makeText(getApplicationContext(),
                                        		com.pelsavio.tmmssuite.oemkddi.jp.R.string.wtp_url_edited,
                                        		Toast.LENGTH_SHORT);
                                    }
                                    toast.show();
                                }
                            }).setNegativeButton(com.pelsavio.tmmssuite.oemkddi.jp.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                	dialog.cancel();
                                    dialog.dismiss();
                                }
                            }).create();
			break;	
		}			
		case 261: {
			// confirm deleting all urls
            dialog = new AlertDialog.Builder(this).setTitle(
            		com.pelsavio.tmmssuite.oemkddi.jp.R.string.confirm)
            		.setMessage(com.pelsavio.tmmssuite.oemkddi.jp.R.string.wtp_confirm_delete_all)
                    .setPositiveButton(com.pelsavio.tmmssuite.oemkddi.jp.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        // OK shows progress 263 and starts DeleteAllTask. Cancel does nothing, and
                        // the dialog closes by itself.
                        public void onClick(DialogInterface dialog, int which) {
                            showDialog(263);
                    		DeleteAllTask task = new DeleteAllTask();
                            task.execute();
                        }
                    })
                    .setNegativeButton(com.pelsavio.tmmssuite.oemkddi.jp.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create();
			break;					
		}
		case 263: {
			// progress while deleting
			ProgressDialog pDialog = new ProgressDialog(this);
			pDialog.setMessage(getString(com.pelsavio.tmmssuite.oemkddi.jp.R.string.wait_deleting));
			pDialog.setIndeterminate(true);
			pDialog.setCancelable(false);
			dialog = pDialog;
			break;
		}	
		}
		
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// The menu depends on the adapter count, which is why every change that can alter the
    	// count calls invalidateOptionsMenu. Item 11 deletes all through confirm dialog 261; item
    	// 12 finishes the activity.
    	if(adapter.getCount() > 0) {
    		SubMenu subMenu = menu.addSubMenu(com.pelsavio.tmmssuite.oemkddi.jp.R.string.delete_all);
        	subMenu.add(0, 11, 0, com.pelsavio.tmmssuite.oemkddi.jp.R.string.delete_all);
        	subMenu.add(0, 12, 0, com.pelsavio.tmmssuite.oemkddi.jp.R.string.cancel);
        	
           	MenuItem localMenuItem = subMenu.getItem();
	    	localMenuItem.setIcon(com.pelsavio.tmmssuite.oemkddi.jp.R.drawable.btn_action_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	} else {
    		// With an empty list, a disabled blank item keeps an always-shown slot in place of the
    		// delete menu.
    		MenuItem emptyItem = menu.add("");
    		emptyItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    		emptyItem.setEnabled(false);
    	}

        return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		closeCursor(adapter);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home and the submenu's cancel item (12) both close the activity.
            case android.R.id.home:
                finish();
                return true;
            case 11:
            	if(useDialogs)
            		showDialog(261);
            	else
            		launchPasswordCheck(261);
            	return true;
            case 12:
            	finish();
            	return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {		
		switch (id) {
		case 258: {
			// The cached add dialog would still show the last input, so its fields are reset on
			// every showing.
			EditText et = (EditText) dialog.findViewById(com.pelsavio.tmmssuite.oemkddi.jp.R.id.alitem_name);
			et.setText("");
			et.requestFocus();
            EditText et2 = (EditText) dialog.findViewById(com.pelsavio.tmmssuite.oemkddi.jp.R.id.alitem_url);
            et2.setText("http://");
			break;
		}
		case 259: {
			// Reloads the edit fields from the current selection and updates selectedId, so a
			// reused dialog saves to the newly selected row.
			Cursor cursor = this.adapter.getCursor();
			cursor.moveToPosition(selectedPositions.iterator().next());
			selectedId = cursor.getInt(cursor.getColumnIndex("_id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String url = cursor.getString(cursor.getColumnIndex("url"));
            
            ((EditText) dialog.findViewById(com.pelsavio.tmmssuite.oemkddi.jp.R.id.alitem_name)).setText(name);
            ((EditText) dialog.findViewById(com.pelsavio.tmmssuite.oemkddi.jp.R.id.alitem_url)).setText(url);
			break;
		}
		}
		super.onPrepareDialog(id, dialog, args);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// refresh
		invalidateOptionsMenu();
	}

	@Override
	protected void onStart() {
        super.onStart();
        Log.d("WtpBWListActivity", "onStart()");
        // Pairs with deactivateCursor in onStop: changeCursor swaps in a fresh query and closes
        // the old cursor. The adapter exists here because onCreate has already called loadAdapter.
        adapter.reloadCursor();
    }
	
	@Override
	protected void onStop() {
        super.onStop();
		deactivateCursor(adapter);
	}
	
	/**
	 * Null-safe for both the adapter and its cursor; used on destroy.
	 */
	public void closeCursor(SimpleCursorAdapter adapter) {
        if (adapter != null) {
            final Cursor cursor = adapter.getCursor();
            if (cursor != null) {
                Log.d("UICursorHelper", "CloseListViewCursor()");
                cursor.close();
            }
        }
    }
	
	/**
	 * Used in onStop; onStart replaces the deactivated cursor instead of requerying it.
	 */
	public void deactivateCursor(SimpleCursorAdapter adapter) {
        if (adapter != null) {
            final Cursor cursor = adapter.getCursor();
            if (cursor != null) {
                Log.d("UICursorHelper", "DeactivateListViewCursor()");
                cursor.deactivate();
            }
        }
    }
	
	private void initViews(){
		// Missing extras or missing keys leave both types at their default of 1: the deny list and
		// the Wtp store.
		Bundle bundle = this.getIntent().getExtras();
		if( bundle !=null){
			listType = bundle.getInt("wtp_list_type", 1);
			funcType = bundle.getInt("wtp_func_type", 1);
		}
		if(funcType == 1)
			useDialogs = true;
		
		listView = this.findViewById(android.R.id.list);
		// Row highlighting does not use the ListView's checked state; bindView draws it from
		// selectedPositions.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		addItemLayout = findViewById(com.pelsavio.tmmssuite.oemkddi.jp.R.id.rl_wtp_add_item);
		// The add row opens dialog 258 directly, or first runs the password check with request
		// 258.
		addItemLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (useDialogs) {
                    showDialog(258);
                } else {
                	launchPasswordCheck(258);
                }
            }
        });
        addText = findViewById(com.pelsavio.tmmssuite.oemkddi.jp.R.id.tv_wtp_add);
        addIcon = findViewById(com.pelsavio.tmmssuite.oemkddi.jp.R.id.iv_wtp_add);
        
		selectedPositions = new HashSet<Integer>();
	}
	
	
	/**
	 * Picks the store from the two types: listType 1 gives a deny list and any other value an
	 * allow list; funcType 1 gives Wtp and any other value Pc. For example, listType 2 with
	 * funcType 3 gives PcAllowList. Each call builds a new adapter, including calls from the
	 * navigation spinner.
	 */
	private void loadAdapter(){
		UrlListBase list = null;
		if ( listType == 1)
		{
			getSupportActionBar().setTitle(com.pelsavio.tmmssuite.oemkddi.jp.R.string.black_list);
			if(funcType == 1)
				list = new WtpDenyList(this);
			else
				list = new PcDenyList(this);
		}
		else
		{
			getSupportActionBar().setTitle(com.pelsavio.tmmssuite.oemkddi.jp.R.string.white_list);
			if(funcType == 1)
				list = new WtpAllowList(this);
			else
				list = new PcAllowList(this);
		}
		adapter = new ExceptionListAdapter(this, com.pelsavio.tmmssuite.oemkddi.jp.R.layout.wtp_bwlist_item, list);
		listView.setAdapter(adapter);
		// The adapter also serves as the list's click and long-click listener.
		listView.setOnItemLongClickListener(adapter);
        listView.setOnItemClickListener(adapter);
	}
	
	private void setupActionBar() {
		// The title is hidden because the list-navigation spinner shows which list is open.
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// Populate list navigation with the white/black list entries
		ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(getSupportActionBar().getThemedContext(),				
				com.pelsavio.tmmssuite.oemkddi.jp.R.array.white_black_list, R.layout.sherlock_spinner_item);
		spinnerAdapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		// Spinner position 0 maps to listType 1 and every other position to 2. The store is
		// reloaded and the menu rebuilt for the new count.
		getSupportActionBar().setListNavigationCallbacks(spinnerAdapter, new ActionBar.OnNavigationListener() {
			@Override
			public boolean onNavigationItemSelected(int itemPosition, long itemId) {
				listType = (itemPosition == 0) ? 1 : 2;
				loadAdapter();
				invalidateOptionsMenu();
				return false;
			}
		});

		// Preselects the spinner entry that matches the listType taken from the intent.
		if (listType == 2) {
			getSupportActionBar().setSelectedNavigationItem(1);
		} else {
			getSupportActionBar().setSelectedNavigationItem(0);
		}
	}
	
	/**
	 * Called on the first long-press selection. The add row is made unclickable and drawn grey
	 * until onDestroyActionMode restores it.
	 */
	private void enableSelectionMode(){
		actionMode = startSupportActionMode(new SelectionActionModeCallback());
		addItemLayout.setClickable(false);
		addText.setTextColor(getResources().getColor(R.color.gray));
		addIcon.setBackgroundResource(R.drawable.ico_add_disabled);
		inSelectionMode = true;
		updateActionModeTitle();
	}
	
	/**
	 * Formats the selection count into the selected string; for example, three rows passes "3".
	 */
	private void updateActionModeTitle() {
		if (actionMode == null) return;

		int size = selectedPositions.size();
		String title = String.format(getString(R.string.selected),
			String.valueOf(size));
        actionMode.setTitle(title);
	}
	
	/**
	 * The refresh runs on a later pass of the main loop, after the current click callback has
	 * returned.
	 */
	private void postAdapterRefresh(){
		if(mainHandler != null)
			mainHandler.post(new Runnable(){
				@Override
				public void run() {
					adapter.refresh();
				}
			});
	}
	
	private class DeleteAllTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
    		// Only for the allow list: before clearing, each row's url is joined to the twitter
    		// prefix and to the line prefix, and both detection-time keys are removed. Rows with a
    		// null url are skipped, and a count of 0 skips the loop.
    		if(listType == 2) {
    			// clear the last detection time of every url
                Cursor cursor = adapter.getCursor();
                cursor.moveToFirst();
                int count = adapter.getCount();
                int index = cursor.getColumnIndex("url");
                for (int i = 0; i < count; i++) {
					if (!cursor.isNull(index)) {
						IMAccessibility.removeLastDetectTime(IMAccessibility.twitterPackage + cursor.getString(index));
						IMAccessibility.removeLastDetectTime(IMAccessibility.linePackage + cursor.getString(index));
					}
					cursor.moveToNext();
				}
        	}
			
			// The store is cleared after the loop because the loop reads urls from the cursor
			// rows.
			UrlListBase source = adapter.source;
			source.clear();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread once the background clear has finished.
			dismissDialog(263);
			adapter.refresh();
			invalidateOptionsMenu();
			Toast.makeText(WtpBWListActivity.this, com.pelsavio.tmmssuite.oemkddi.jp.R.string.deleted_item, 
					Toast.LENGTH_LONG).show();
		}
	}
	
	private class DeleteSelectedTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			UrlListBase source = adapter.source;
			if(source == null) 
				return null;
			
			// The set is copied to an array; HashSet order is arbitrary, but each marked position
			// is visited once.
			Integer[] tempArray = new Integer[selectedPositions.size()];
	    	Integer[] positions = selectedPositions.toArray(tempArray);
			Cursor cursor = adapter.getCursor();

			for (int i = 0; i < selectedPositions.size(); i++) {
				int positionValue = positions[i];
				// moveToPosition returns false for a position outside the cursor, and that
				// position is skipped.
				boolean isSucceed = cursor.moveToPosition(positionValue);
				Log.d("TMMS", "isSucceed to move position:" + isSucceed);
				if(isSucceed) {
					final int ID_COLUMN_INDEX = cursor.getColumnIndex("_id");
    				int id = cursor.getInt(ID_COLUMN_INDEX);
    				// clear the last detection time of the url
        			IMAccessibility.removeLastDetectTime(IMAccessibility.twitterPackage + cursor.getString(cursor.getColumnIndex("url")));
        			IMAccessibility.removeLastDetectTime(IMAccessibility.linePackage + cursor.getString(cursor.getColumnIndex("url")));
    				// Deletes by the row's _id, so the order of positions does not affect which
    				// rows go.
    				source.deleteById(id);
				}
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			dismissDialog(263);
			adapter.refresh();
			// Closing the mode clears selectedPositions after the refresh, and onDestroyActionMode
			// reloads the cursor once more.
			closeActionMode();
			invalidateOptionsMenu();
			Toast.makeText(WtpBWListActivity.this, com.pelsavio.tmmssuite.oemkddi.jp.R.string.deleted_item, 
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The from and to arrays are empty, so SimpleCursorAdapter maps no columns itself; bindView
	 * fills each row from the cursor.
	 */
	private class ExceptionListAdapter extends SimpleCursorAdapter implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
		protected UrlListBase source;
		
		public ExceptionListAdapter(Context context, int layout, UrlListBase excludeList) {
			// Starts with a null cursor and then queries the store at once, so the adapter has
			// rows before setAdapter.
			super(context, layout, null, new String[] {}, new int[] {});
			source = excludeList;
			reloadCursor();	
		}
		
		public void refresh() {
			reloadCursor();
			// The data-set notification makes the list rebind, which redraws the selection
			// highlights.
			notifyDataSetChanged();
		}
		
		public void reloadCursor() {
			Cursor cursor = source.queryAll();
			changeCursor(cursor);
		}

		@Override
		public void bindView(View view, Context context, Cursor c) {
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			// recordId from the current row is stored in the holder's exceptionType.
			BookmarkRecord bookmarkRecord = new BookmarkRecord(c);
			viewHolder.urlView.setText(bookmarkRecord.url);
			viewHolder.nameView.setText(bookmarkRecord.name);
			viewHolder.exceptionType = bookmarkRecord.recordId;
			// Highlighting is keyed by cursor position, matching how selectedPositions records
			// rows.
			if(selectedPositions.contains(c.getPosition())){
				view.setBackgroundResource(com.pelsavio.tmmssuite.oemkddi.jp.R.drawable.list_selector_background);
			}else{
				view.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			}
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// super.newView inflates the row layout given to the constructor.
			View view = super.newView(context, cursor, parent);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.nameView = (TextView)view.findViewById(
					com.pelsavio.tmmssuite.oemkddi.jp.R.id.exception_name);
			viewHolder.urlView = (TextView)view.findViewById(
					com.pelsavio.tmmssuite.oemkddi.jp.R.id.exception_url);
			view.setTag(viewHolder);
			return view;
		}
	
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			// Plain clicks do nothing until a long press has started selection mode.
			if(!inSelectionMode) {
				return;
			}
			
			if(selectedPositions.contains(position)){
				// The int is boxed for HashSet.remove(Object), so the matching Integer is removed.
				// Removing the last one ends the mode.
				selectedPositions.remove(position);
				
				if(selectedPositions.size() <= 0) {
					closeActionMode();
				} else if (actionMode != null) {
					updateActionModeTitle();
					// Invalidating reruns onPrepareActionMode, which shows or hides Edit as the
					// count moves to or from 1.
					actionMode.invalidate();
				}
			} else {
				// A new row can only be added while an action mode is live.
				if (actionMode == null) return;
				
				selectedPositions.add(position);	
				actionMode.invalidate();
				updateActionModeTitle();
			}
			postAdapterRefresh();
		}
		
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {			
			// Long-pressing a row that is already selected is consumed with no change.
			if(selectedPositions.contains(position)){
				return true;
			}
			
			selectedPositions.add(position);
			// Only the first selection starts the action mode; later long presses just add to the
			// set.
			if (selectedPositions.size() == 1) {
				enableSelectionMode();
			}
			
			updateActionModeTitle();
			postAdapterRefresh();
			actionMode.invalidate();
			return true;
		}
	}

	protected class SelectionActionModeCallback implements ActionMode.Callback {

	    public boolean onCreateActionMode(ActionMode mode,
				 android.view.Menu menu) {

		// Delete (10) and cancel (12) sit in a submenu whose anchor is always shown as the delete
		// icon.
		SubMenu subMenu = menu.addSubMenu(com.pelsavio.tmmssuite.oemkddi.jp.R.string.delete);
		subMenu.add(0,
			10,
			0,
			com.pelsavio.tmmssuite.oemkddi.jp.R.string.delete);
		subMenu.add(0, 12, 0, com.pelsavio.tmmssuite.oemkddi.jp.R.string.cancel);

		MenuItem item = subMenu.getItem();
		item.setIcon(com.pelsavio.tmmssuite.oemkddi.jp.R.drawable.btn_action_delete)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	    }

	    public boolean onPrepareActionMode(ActionMode mode,
					       android.view.Menu menu) {
		// Edit (16) exists only while exactly one row is selected; it is added or removed on each
		// invalidate.
		if (selectedPositions.size() == 1) {
			// create "Edit" item
			if(menu.findItem(16) == null) {
	            MenuItem item = menu.add(0, 16, 0,R.string.edit);
	            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
		} else {
			if(menu.findItem(16) != null) {
				menu.removeItem(16);
			}
		}
                return true;
            }

	    /**
	     * Runs on every exit from the mode: it clears the selection, restores the add row and
	     * reloads the cursor so highlights go away.
	     */
	    public void onDestroyActionMode(ActionMode mode) {
			selectedPositions.clear();
			addItemLayout.setClickable(true);
			addText.setTextColor(getResources().getColor(R.color.charcoal));
			addIcon.setBackgroundResource(R.drawable.ico_add);
			adapter.reloadCursor();
			inSelectionMode = false;
	    }

	    public boolean onActionItemClicked(ActionMode mode,
					       MenuItem item) {

		switch (item.getItemId()) {
		case 16: {
			// edit
			if(useDialogs) {
				showDialog(259);
				closeActionMode();
			} else
				launchPasswordCheck(259);
			break;	
		} 
		case 10:
			// delete selected
			if(useDialogs) {
        		showDialog(263);
        		DeleteSelectedTask task = new DeleteSelectedTask();
                task.execute();
			} else
				launchPasswordCheck(260);
			break;
		case 12:
			// cancel
			closeActionMode();
			break;
		}

		return true;
	    }
	}
}
