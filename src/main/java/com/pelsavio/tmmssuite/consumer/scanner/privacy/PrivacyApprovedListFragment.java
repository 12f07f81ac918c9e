/*
 * Shows the apps and packages on the privacy approved list and opens a detail screen for a tapped
 * row. An inner cursor adapter queries all rows from the approved store once, fills each row
 * itself in bindView, and also acts as the item click listener that copies the row's columns into
 * an intent. The fragment is retained across activity recreation. onActivityCreated wires the
 * views and builds a fresh adapter, onResume requeries its cursor, and onDestroy closes it.
 */
package com.pelsavio.tmmssuite.consumer.scanner.privacy;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.scanhistory.PrivacyApprovedStore;

import com.pelsavio.tmmssuite.antimalware.ui.PrivacyEntity;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

public class PrivacyApprovedListFragment extends Fragment {
	
	// the data list
	private ListView listView;
	private ApprovedListAdapter adapter;

	// the button for adding approved app
	private LinearLayout addButton;
	
	/**
	 * Both are set in onActivityCreated; context holds the application context, which the
	 * adapter's store query and detail intents use.
	 */
	private FragmentActivity activity = null;
	private Context context = null;
	
	private class ViewHolder {
		TextView nameView;
		TextView infoView;
	}
	
	private class ApprovedListAdapter extends SimpleCursorAdapter implements AdapterView.OnItemClickListener {

		/**
		 * This initializer reads the fragment's context field, so an adapter may only be built
		 * after onActivityCreated has set it; refresh requeries this same cursor rather than
		 * opening a new one.
		 */
		private final Cursor cursor = PrivacyApprovedStore.getInstance(context).getAllApps();

		public ApprovedListAdapter(Context context, int layout) {
			// A null cursor and empty column arrays leave nothing for the base class to bind
			// automatically; bindView fills every row, and the store cursor is attached right
			// after.
			super(context, layout, null, new String[] {}, new int[] {});
			changeCursor(cursor);
		}

		private void openDetail(int position){
			Cursor c = getCursor();
			// List positions match cursor rows, so the cursor is moved to the tapped row before
			// its columns are copied into extras.
			c.moveToPosition(position);
			Intent intent = new Intent();
			intent.setClass(context, PrivacyAppDetailActivity.class);
			intent.putExtra("KEY_APP_NAME", 
		         				c.getString(c.getColumnIndex("AppName")));
			intent.putExtra("KEY_PACKAGE_NAME", 
	    						c.getString(c.getColumnIndex("PackageName")));
			intent.putExtra("KEY_FILE_PATH", 
	    						c.getString(c.getColumnIndex("FileLocate")));
			intent.putExtra("KEY_LEAK_BITS", 
	    						c.getString(c.getColumnIndex("MarsLeak")));
			intent.putExtra("KEY_TYPE", 
	    						c.getString(c.getColumnIndex("Type")));
			intent.putExtra("KEY_VERSION",
			 						c.getString(c.getColumnIndex("VersionName")));
			intent.putExtra("KEY_RATING",
					 				c.getInt(c.getColumnIndex("MarsPrivacyRiskLevel")));
			intent.putExtra("KEY_FROM_APPROVE_LIST", true);
			startActivity(intent);
		}
		
		public void refresh() {
			if (cursor != null && cursor.isClosed() == false) {
				cursor.requery();
			}
			// Notifies the fragment's adapter field, which is this instance once onActivityCreated
			// has assigned it.
			adapter.notifyDataSetChanged();
		}

		@Override
		public void bindView(View view, Context context, Cursor c) {
			ViewHolder holder = (ViewHolder) view.getTag();
			final String type = c.getString(c.getColumnIndex("Type"));
			String appName = "";
			String classPath = "";
			PrivacyEntity.AppType curType;
			// valueOf throws on a null or unknown Type, so it falls back to NONE, which leaves
			// both text views empty.
			try{
				curType = PrivacyEntity.AppType.valueOf(type);
			}catch(Exception e){
				curType = PrivacyEntity.AppType.NONE;
			}	
			// An APP row shows its AppName over the version label followed by VersionName; a
			// PACKAGE row shows FileLocate as its name and an empty info line.
			if(curType == PrivacyEntity.AppType.APP){
				appName = c.getString(c.getColumnIndex("AppName"));
				String version = c.getString(c.getColumnIndex("VersionName"));
				classPath = getString(R.string.scansversion) + version;
			}else if(curType == PrivacyEntity.AppType.PACKAGE){
				appName = c.getString(c.getColumnIndex("FileLocate"));
			}
			
			holder.nameView.setText(appName);
			holder.infoView.setText(classPath);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The holder caches both text views on the row, so bindView, which runs again whenever
			// the row is reused, skips the lookups.
			View v = super.newView(context, cursor, parent);
			ViewHolder holder = new ViewHolder();
			holder.nameView = (TextView) v.findViewById(R.id.tv_item_name);
			holder.infoView = (TextView) v.findViewById(R.id.tv_item_info);
			v.setTag(holder);
			return v;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// open the detail screen of the tapped entry
			openDetail(position);			
		}		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = this.getActivity();
		context = activity.getApplicationContext();
		addButton = (LinearLayout) activity.findViewById(R.id.privacy_add_approved);
		listView = (ListView) activity.findViewById(R.id.privacy_approved_list);
		
		// The host activity must be a PrivacyScannerMainActivity, or the cast in the click handler
		// fails.
		addButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((PrivacyScannerMainActivity)(getActivity())).showDialogById(10);
			}
		});
		
		// Because the instance is retained, an adapter from an earlier activity may still exist;
		// changeCursor(null) detaches and closes its cursor before a new one is queried.
		if (adapter != null) {
			adapter.changeCursor(null);
		}
		adapter = new ApprovedListAdapter(context,R.layout.privacy_approved_list_item);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(adapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance and its adapter across activity recreation, which is why
		// onActivityCreated releases an old adapter's cursor.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.privacy_approved_list_fragment, container, false);
	}

	@Override
	public void onDestroy() {
		if (adapter != null && adapter.getCursor() != null) {
			if (!adapter.getCursor().isClosed()) {
				adapter.getCursor().close();
			}
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The adapter exists here because onActivityCreated runs before onResume.
		adapter.refresh();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
	}

	@Override
	public void onStart() {
		super.onStart();
	}
}
