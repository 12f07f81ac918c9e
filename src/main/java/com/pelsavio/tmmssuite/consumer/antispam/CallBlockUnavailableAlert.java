/*
 * Explains that call blocking is unavailable and, where possible, lets the user export the block
 * list. onCreate builds and shows the dialog. Cancelling, tapping outside or failing to build the
 * share intent only finishes the activity. The export button runs exportBlockList, which logs the
 * tap, loads the blocked numbers, hands them to the share chooser, sets RESULT_OK and finishes.
 * Callers use showFromFragment, so the fragment gets the result under request code 1.
 */
package com.pelsavio.tmmssuite.consumer.antispam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.tracker.FireBaseTracker;

import java.util.ArrayList;

import antispam.BlockListImpl;
import app.util2.LogTag;
import blocklist.BlockListSharer;
import model.Label;

/**
 * Tells the user that call blocking is no longer available and offers to export the block list to
 * a drive or mail app. Closes with RESULT_OK once the list was handed to the share chooser.
 */
public class CallBlockUnavailableAlert extends AppCompatActivity {

    private static final String TAG = LogTag.buildTag(CallBlockUnavailableAlert.class);
    /**
     * Read back in exportBlockList to choose the analytics source; when the extra is absent the
     * default false gives "alert".
     */
    private static final String EXTRA_FROM_SETTINGS = "from_settings";

    /**
     * Opens the alert for a result (request code 1) delivered to the fragment.
     */
    public static void showFromFragment(Fragment fragment, boolean fromSettings) {
        Intent intent = new Intent(fragment.requireContext(), CallBlockUnavailableAlert.class);
        intent.putExtra(EXTRA_FROM_SETTINGS, fromSettings);
        fragment.startActivityForResult(intent, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final BlockListSharer sharer = new BlockListSharer();
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.cb_unavailable_title)
                .setMessage(R.string.cb_unavailable_message)
                .setOnCancelListener(dialog -> finish())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> finish());
        // Without this button the dialog offers only cancel, so export is offered only when the
        // sharer counts at least one blocked number and reports a share target on this device.
        if (sharer.getBlockedCount() > 0 && sharer.hasAnyShareTarget(this)) {
            builder.setPositiveButton(R.string.cb_unavailable_export, (dialog, which) -> exportBlockList(sharer));
        }
        builder.show();
    }

    private void exportBlockList(BlockListSharer sharer) {
        boolean fromSettings = getIntent().getBooleanExtra(EXTRA_FROM_SETTINGS, false);
        FireBaseTracker.getInstance(this).logCbExportTapped(fromSettings ? "settings_ui" : "alert");
        ArrayList<Label> blockList = new ArrayList<>();
        BlockListImpl.getInstance().loadBlockedNumbers(blockList);
        Intent shareIntent = sharer.createShareIntent(this, blockList);
        // A null intent shows an error toast and finishes without calling setResult, so the caller
        // receives the activity default, RESULT_CANCELED.
        if (shareIntent == null) {
            Log.e(TAG, "no block list to share");
            Toast.makeText(this, R.string.normal_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        startActivity(shareIntent);
        // RESULT_OK is set as soon as the chooser is started, whether or not the user then picks a
        // target.
        setResult(Activity.RESULT_OK);
        finish();
    }
}
