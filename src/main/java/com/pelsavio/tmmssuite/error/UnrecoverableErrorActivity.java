/*
 * Activity that only shows the unrecoverable-error dialog; the dialog finishes this activity when
 * its view is destroyed.
 */
package com.pelsavio.tmmssuite.error;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public class UnrecoverableErrorActivity extends FragmentActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final DialogFragment dialog = new UnrecoverableErrorDialogFragment();
		// Back presses and outside touches cannot dismiss the dialog.
		dialog.setCancelable(false);
		dialog.show(getSupportFragmentManager(), "unrecoverable_error");
	}
}
