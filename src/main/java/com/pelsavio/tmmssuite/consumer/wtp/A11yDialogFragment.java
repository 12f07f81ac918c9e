package com.pelsavio.tmmssuite.consumer.wtp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

import app.util2.PermissionHelper;
import app.util2.LogTag;

/**
 * Non-cancelable dialog asking the user to enable accessibility. Agree opens the accessibility
 * settings and then calls onAgree, and Cancel calls onDecline. onAttach resolves the listener from
 * the target fragment first, then the host activity; if neither implements the interface there is
 * none. onResume dismisses the dialog once the service is enabled, which covers returning from
 * settings.
 */
public class A11yDialogFragment extends DialogFragment {
	private static final String TAG = LogTag.buildTag(A11yDialogFragment.class);
	private ButtonClickListener listener;

	public interface ButtonClickListener {
		public void onAgree();
		public void onDecline();
	}
	
	/**
	 * Rejects a fragment that does not implement ButtonClickListener by throwing
	 * ClassCastException, then records it as target with request code 0.
	 */
	public A11yDialogFragment(Fragment obj) {
		if(!(obj instanceof ButtonClickListener)) {
			throw new ClassCastException(obj.toString() 
							+ "must implement ButtonClickListener interface");
		}
		
		this.setTargetFragment(obj, 0);
	}
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		
		// After re-creation through the no-argument constructor there is no target, so the host
		// activity becomes the fallback.
		Object obj = getTargetFragment();
		if(!(obj instanceof ButtonClickListener)) {
			if(getActivity() instanceof ButtonClickListener) {
				obj = getActivity();
			} else {
				return;
			}
		}
		listener = (ButtonClickListener)obj;
	}
	
	private void onPositiveClick(DialogInterface dialog, int id) {
		PermissionHelper.openAccessibilitySettings(getActivity());
		
		if(listener != null)
			listener.onAgree();
	}
	
	private void onNegativeClick(DialogInterface dialog, int id) {
		if(listener != null)
			listener.onDecline();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The themed context is used only to inflate the content view; the builder itself uses the
		// plain activity.
		Context context = new ContextThemeWrapper(getActivity(), R.style.HoloLightDialogTextStyle);
		
		View v = View.inflate(context, R.layout.a11y_dialog_fragment, null);
		TextView tv = (TextView)v.findViewById(R.id.a11y_request_content);
		
		final String content;
		content = getString(R.string.enable_accessibility_content);
		tv.setText(content);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		v.setScrollbarFadingEnabled(false);
		
		builder.setTitle(getString(R.string.enable_accessibility_title))
		.setIcon(R.drawable.ico_action_bar_tball)
		.setView(v)
		.setPositiveButton(R.string.agree, 
				(dialog, id) -> onPositiveClick(dialog, id))
		.setNegativeButton(R.string.cancel, 
				(dialog, id) -> onNegativeClick(dialog, id));
		// Back presses and outside touches do not close the dialog; only the buttons or the
		// onResume check do.
		setCancelable(false);
		
		return builder.create();
	}
	
	/**
	 * Required so the framework can re-create the fragment; it sets no target fragment.
	 */
	public A11yDialogFragment(){
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (PermissionHelper.isAccessibilityServiceEnabled()) {
			Log.d(TAG, "Permission already granted, dismiss");
			this.dismiss();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Both null checks let this run harmlessly if the dialog or its message view is absent.
		AlertDialog dialog = (AlertDialog)getDialog();
		if (dialog != null) {
			TextView textView = (TextView) dialog.findViewById(android.R.id.message);
			if (textView != null) {
				textView.setScrollbarFadingEnabled(false);
			}
		}
	}
}
