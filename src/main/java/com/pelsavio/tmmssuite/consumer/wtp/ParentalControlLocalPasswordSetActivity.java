package com.pelsavio.tmmssuite.consumer.wtp;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelsavio.tmmssuite.consumer.appreport.activity.TrackedMenuActivity;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import app.parentalcontrol.ParentalControlPrefs;

import app.util.PasswordCallback;

import app.util2.LogTag;

import app.util2.ActivityHelper;

/**
 * Screen for creating or changing the parental control password and its hint. OK checks, in order,
 * that both entries match, that the password is 4 to 20 ASCII letters or digits, and that it
 * differs from the current password. It then stores the password and hint, shows a created, saved
 * or failed toast, and finishes with result 100 whichever toast appeared. Cancel finishes with
 * 102. Touching the root layout hides the keyboard, and OK clicks within one second of the last
 * accepted one are ignored.
 */
public class ParentalControlLocalPasswordSetActivity extends TrackedMenuActivity implements View.OnTouchListener {
	private static final String TAG = LogTag.buildTag(ParentalControlLocalPasswordSetActivity.class);
	/**
	 * matches() needs the whole string to fit: "abc1" passes, while "abc" (too short) and "abc_1"
	 * (underscore) fail.
	 */
	private final String PASSWORD_PATTERN = "[a-zA-Z0-9]{4,20}";

	private ParentalControlPrefs passwordManager = null;

	private void setupViews() {
		setContentView(R.layout.set_pc_local_passwd);
		
		setTheme(R.style.MyActionBarTheme);
		
		getSupportActionBar().setTitle(getString(R.string.password_title));
		
		View llall = findViewById(R.id.ll_all);
		// The root layout's touch listener hides the soft keyboard when the user taps outside the
		// fields.
		llall.setOnTouchListener(this);
		
		final EditText passwordEdit = (EditText)findViewById(R.id.et_passwd);
		final EditText confirmEdit = (EditText)findViewById(R.id.et_confirmpw);
		final EditText hintEdit = (EditText)findViewById(R.id.et_hint);
		Button okBtn = (Button)findViewById(R.id.btn_ok);
		// Both buttons are null-checked, so a layout without one still loads.
		if (okBtn != null){
			okBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Debounce: with accepted clicks at 5000 ms, a click at 5600 is dropped (600 <
					// 1000). lastClickTime moves only on accepted clicks, so 6100 passes.
					long cticks = System.currentTimeMillis();
					if (cticks - lastClickTime < 1000) {
						return;
					}
					lastClickTime = cticks;
					
					
					String p1 = passwordEdit.getText().toString();
					
					String p2 = confirmEdit.getText().toString();
					String hint = hintEdit.getText().toString();

					if(validatePasswords(p1,p2)){
						// Read before setPassword, since afterwards a password always exists; it
						// picks the created or saved toast.
						boolean isCreate = !passwordManager.hasPassword();
						PasswordCallback cb = new PasswordCallback(getApplicationContext());
						boolean pwOK =  passwordManager.setPassword(p1,cb);
						boolean hintOK = passwordManager.setHint(hint);
						// The toast reports success only when both the password and the hint were
						// stored.
						boolean ok = pwOK && hintOK;

						if(ok && isCreate){
							showToast(R.string.password_created);
						}else if(ok && !isCreate){
							showToast(R.string.password_saved);
						}else{
							showToast(R.string.password_save_failed);
						}
						
						ParentalControlLocalPasswordSetActivity.this.setResult(100,ParentalControlLocalPasswordSetActivity.this.getIntent());
						ParentalControlLocalPasswordSetActivity.this.finish();	
					}
				}

				private boolean validatePasswords(String p1, String p2) {
					// Each failed check shows its own toast and returns false, leaving the screen
					// open for another try.
					if (!p1.equals(p2)) {
						showToast(R.string.password_not_same);
						return false;
					}
					
					if (!p1.matches(PASSWORD_PATTERN)) {
						showToast(R.string.password_complexity);
						return false;
					}
					
					PasswordCallback cb = new PasswordCallback(ParentalControlLocalPasswordSetActivity.this);
					boolean isSame = passwordManager.checkPassword(p1, cb);
					if(isSame){
						showToast(R.string.password_should_not_same);
					}else{
						return true;
					}
					return false;
				}
				
				private void showToast(int msgId) {
					Toast.makeText(getApplicationContext(), msgId, Toast.LENGTH_LONG).show();
				}
			});			
		}
		Button btnClose = (Button)findViewById(R.id.btn_cancel);
		if (btnClose != null){
			btnClose.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					ParentalControlLocalPasswordSetActivity.this.setResult(102,ParentalControlLocalPasswordSetActivity.this.getIntent());
					ParentalControlLocalPasswordSetActivity.this.finish();
				}
			});	
		}
	}
	
	/**
	 * Starts at 0, so the first click always passes the one-second check.
	 */
	private long lastClickTime = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		
		// menuHelper is inherited from TrackedMenuActivity.
		menuHelper = new ActivityHelper(this);
		this.passwordManager = ParentalControlPrefs.getInstance();
		setupViews();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Returning false lets the touch continue to normal handling after the keyboard is hidden.
        if(imm.isActive()){  
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);                  
        }  	
		return false;
	}
}
