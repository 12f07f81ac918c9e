package com.pelsavio.tmmssuite.consumer.antispam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

/**
 * Shown after the block list was exported: introduces the carrier's call filter that takes over
 * from call blocking.
 */
public class AfterCbAlertDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.call_filter_intro_title)
                .setMessage(R.string.call_filter_intro_message)
                .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                .create();
    }
}
