/*
 * Shows one blocked-page history entry passed in through intent extras and lets the user delete it
 * from HistoryRecords through the action bar menu. onCreate copies the extras into fields and
 * fills four text views, mapping the risk level strings "0" to "3" onto named strings. Choosing
 * delete removes the record at once when pwdChecked is true. Otherwise it launches the local
 * password check with request code 10, and onActivityResult deletes the record when that screen
 * returns result code 100.
 */
package com.pelsavio.tmmssuite.consumer.wtp;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.util2.LogTag;
import app.wtp.store.HistoryRecords;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

public class WtpLogDetailActivity extends AppCompatActivity {

	private static final String TAG = LogTag.buildTag(WtpLogDetailActivity.class);

	/**
	 * Row id of the history record to delete; stays -1 when the activity starts without extras.
	 */
	private int itemId = -1;
	private String blockTime = null;
	private String blockUrl = null;
	private String category = null;
	private int detailType = 0;
	private String riskLevel = null;
	/**
	 * Whether deletion may skip the password screen: taken from the isPwdChecked extra and set
	 * true after a successful check.
	 */
	private boolean pwdChecked = false;

	private void startPasswordCheck(int requestCode) {
		Intent intent = new Intent(this, ParentalControlLocalPasswordCheckActivity.class);
		// CLEAR_TOP reuses a running password-check instance in the task and closes the activities
		// above it, rather than stacking another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("onActivityResult", "check resultCode" + resultCode);
		// Only result code 100 from the password screen counts as success; any other code leaves
		// pwdChecked unchanged and deletes nothing.
		if (100 == resultCode) {
			if (requestCode == 10) {
				HistoryRecords.deleteById(this.getApplicationContext(), itemId);
				Toast.makeText(this.getApplicationContext(),
						R.string.deleted, Toast.LENGTH_SHORT).show();
				// RESULT_FIRST_USER tells the caller a record was removed; the direct-delete path
				// in onOptionsItemSelected finishes without setting a result.
				setResult(Activity.RESULT_FIRST_USER);
				finish();
			}
			// For request codes other than 10 this is the only effect, so later delete taps skip
			// the password screen.
			pwdChecked = true;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wtp_log_item_detail);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ico_action_bar_tball);
		getSupportActionBar().setTitle(R.string.details);

		Bundle bundle = this.getIntent().getExtras();
		// Without extras the fields keep their defaults and the views stay unfilled.
		if (bundle == null) {
			return;
		}

		itemId = bundle.getInt("itemid");
		blockTime = bundle.getString("blocktime");
		blockUrl = bundle.getString("blockurl");
		detailType = bundle.getInt("detailType");
		category = bundle.getString("category");
		riskLevel = bundle.getString("risklevel");
		// A missing isPwdChecked extra defaults to true, so delete then proceeds without the
		// password screen.
		pwdChecked = bundle.getBoolean("isPwdChecked", true);

		TextView timeView = (TextView) findViewById(R.id.wtp_log_time);
		TextView typeView = (TextView) findViewById(R.id.wtp_log_type);
		TextView urlView = (TextView) findViewById(R.id.wtp_log_url);
		TextView levelView = (TextView) findViewById(R.id.wtp_log_level);

		String riskLevelText = "";

		// Risk levels arrive as strings; a value outside "0" to "3" leaves the level text empty.
		if(riskLevel.equals("0")) {
			riskLevelText = getString(R.string.risk_type_name_0);
		} else if (riskLevel.equals("1")) {
			riskLevelText = getString(R.string.risk_type_name_1);
		} else if (riskLevel.equals("2")) {
			riskLevelText = getString(R.string.risk_type_name_2);
		} else if (riskLevel.equals("3")) {
			riskLevelText = getString(R.string.risk_type_name_3);
		}

		timeView.setText(blockTime);
		urlView.setText(blockUrl);
		levelView.setText(riskLevelText);
		typeView.setText(category);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog id 263 is the only one handled, giving a non-cancelable spinner for deletion; any
		// other id returns null.
		if (id == 263) {
	        //Display a progress dialog to prompt the user
	        ProgressDialog dialog = new ProgressDialog(this);
	        dialog.setMessage(getString(R.string.wait_deleting)); 
	        dialog.setIndeterminate(true);
	        dialog.setCancelable(false);
        	return dialog;
		}
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The delete icon opens a sub-menu whose items 10 (delete) and 12 (cancel) are the ids
		// matched in onOptionsItemSelected.
		SubMenu subMenu = menu.addSubMenu(R.string.delete);
      	subMenu.add(0, 10, 0, R.string.delete);
      	subMenu.add(0, 12, 0, R.string.cancel);
      	subMenu.getItem().setIcon(R.drawable.btn_action_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      	
      	return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		Log.d(TAG, "onOptionsItemSelected" + id);
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		if (item.getItemId() == 10) {
			// When the password is already verified, the record is deleted and the screen closes;
			// otherwise deletion waits for onActivityResult.
			if(pwdChecked) {
				HistoryRecords.deleteById(this.getApplicationContext(), itemId);
				Toast.makeText(this.getApplicationContext(),
						R.string.deleted, Toast.LENGTH_SHORT).show();
				finish();
				return true;
			} else {
				// There is no return here, so after the password screen is launched, control falls
				// through to the superclass handler.
				startPasswordCheck(10);
			}
		} else if (item.getItemId() == 12) {
			finish();
			return true;
		}  
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
}
