/*
 * Builds the error dialog: an HTML message with the error title filled in, and a single button
 * that opens the system uninstall screen for this app. onCreateDialog falls back to a plain dialog
 * when there is no host activity, and onDestroyView finishes the host activity.
 */
package com.pelsavio.tmmssuite.error;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import resources.ViewIds;
import resources.LayoutIds;
import resources.ResourceIds;

import app.util2.LinkTouchMethod;

public class UnrecoverableErrorDialogFragment extends DialogFragment {

	private View createMessageView(@NonNull final Context context) {
		@SuppressLint("InflateParams")
		final View messageView =
				View.inflate(context, LayoutIds.error_unrecoverable_dialog_message, null);
		final TextView messageTextView =
				(TextView) messageView.findViewById(ViewIds.error_unrecoverable_dialog_message);
		// The layout's text is a format template whose placeholder receives the error title
		// string.
		final String templateText =
				String.format(messageTextView.getText().toString(),
						getString(ResourceIds.error_dialog_title));
		@SuppressWarnings("deprecation")
		final Spanned messageText =
				Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Html.fromHtml(templateText)
						: Html.fromHtml(templateText, 0);
		messageTextView.setText(messageText);
		messageTextView.setMovementMethod(LinkTouchMethod.getInstance());
		// setMovementMethod marks the TextView clickable and long-clickable, so both flags are
		// turned off again after it.
		messageTextView.setClickable(false);
		messageTextView.setLongClickable(false);
		return messageView;
	}

	@Override
	@NonNull
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final Context context = getActivity();
		if (context == null) {
			return super.onCreateDialog(savedInstanceState);
		}

		final View messageView = createMessageView(context);
		// Captured here so the click listener can build the uninstall URI later.
		final String packageName = context.getPackageName();

		return new AlertDialog.Builder(context)
				.setTitle(context.getString(ResourceIds.error_dialog_title))
				.setView(messageView)
				.setPositiveButton(ResourceIds.uninstall,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								// A "package:" URI with ACTION_DELETE opens the system prompt to
								// uninstall that package.
								final Uri packageUri = Uri.parse("package:" + packageName);
								final Intent uninstallIntent =
										new Intent(Intent.ACTION_DELETE, packageUri);
								uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(uninstallIntent);
							}
						})
				.create();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Ends the otherwise empty host activity once the dialog's view goes away.
		final Activity activity = getActivity();
		if (activity != null) {
			activity.finish();
		}
	}
}
