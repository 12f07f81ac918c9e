package com.pelsavio.tmmssuite.consumer.wtp;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

import app.parentalcontrol.ParentalControlPrefs;

import app.util.PasswordCallback;

import app.util2.LogTag;

/**
 * Title-less screen that asks for the parental control password and shows the stored hint after a
 * label. OK checks the typed text through ParentalControlPrefs. On a match it finishes with result
 * 100 and the launching intent; on a mismatch it clears the field and shows a toast. Cancel
 * finishes with result 102.
 */
public class ParentalControlLocalPasswordCheckActivity extends Activity{
	private final static String TAG = LogTag.buildTag(ParentalControlLocalPasswordCheckActivity.class);

	/**
	 * Assigned in onCreate before setupViews, which reads the hint from it, so that order must
	 * hold.
	 */
	private ParentalControlPrefs passwordManager = null;
	private void setupViews() {
		// Must run before setContentView, which follows, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.password_check);

		final EditText passwordEdit = (EditText)findViewById(R.id.password_chk_edit);
		passwordEdit.setHint(R.string.password_title);
		
		TextView forgetlink = (TextView)findViewById(R.id.forget_password_link);

		String hint = this.passwordManager.getHint();
		String txt = getApplicationContext().getString(R.string.password_hint_hint) + " "+ hint;
		forgetlink.setText(txt);
		
		Button okbtn = (Button)findViewById(R.id.password_chk_ok);
		okbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PasswordCallback cb = new PasswordCallback(ParentalControlLocalPasswordCheckActivity.this);
				boolean ok =  passwordManager.checkPassword(passwordEdit.getText().toString(), cb);
				if(ok){
					onSuccess();
				}else{
					onWrongPassword();
				}
			}

			private void onSuccess() {
				// Result 100 tells the caller the password matched; the launching intent is
				// returned as data.
				ParentalControlLocalPasswordCheckActivity.this.setResult(100,ParentalControlLocalPasswordCheckActivity.this.getIntent());
				ParentalControlLocalPasswordCheckActivity.this.finish();
			}

			private void onWrongPassword() {
				// The wrong entry is cleared and the hint restored so the next try starts empty.
				passwordEdit.setText("");
				passwordEdit.setHint(R.string.password_title);
				showToast(R.string.password_wrong);
			}
			
			private void showToast(int resId) {
				Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
			}
		});
		Button cancelbtn = (Button)findViewById(R.id.password_chk_cancel);
		cancelbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Result 102 marks an explicit cancel; leaving any other way keeps the default
				// result.
				ParentalControlLocalPasswordCheckActivity.this.setResult(102,ParentalControlLocalPasswordCheckActivity.this.getIntent());
				ParentalControlLocalPasswordCheckActivity.this.finish();
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		this.passwordManager = ParentalControlPrefs.getInstance();
		setupViews();
	}
}
