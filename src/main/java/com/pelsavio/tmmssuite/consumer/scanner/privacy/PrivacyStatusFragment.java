/*
 * Shows the outcome of the last privacy scan and a button that starts one. The view is built in
 * code: a vertical layout holding a status line and the scan button. Each time the fragment
 * resumes, updateStatus reads ScanPrefs and picks one of three messages. The button sets
 * ScanningActivity's static scan mode and start flag before launching it, so the launch carries no
 * extras.
 */
package com.pelsavio.tmmssuite.consumer.scanner.privacy;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelsavio.tmmssuite.consumer.scanner.ScanningActivity;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import app.prefs2.ScanPrefs;

/**
 * The status part of the privacy scanner: the outcome of the last privacy scan and the button
 * that starts one (scan mode 2).
 */
public class PrivacyStatusFragment extends Fragment {
    /**
     * Null until onCreateView runs, so updateStatus does nothing before the view exists.
     */
    private TextView statusView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        statusView = new TextView(requireContext());
        layout.addView(statusView);
        Button scanButton = new Button(requireContext());
        scanButton.setText(R.string.scan_4privacy);
        scanButton.setOnClickListener(v -> startScan());
        layout.addView(scanButton);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the stored counts each time the fragment comes back into view.
        updateStatus();
    }

    private void startScan() {
        // Both static values are set before the intent is sent. FLAG_ACTIVITY_SINGLE_TOP reuses a
        // ScanningActivity already on top instead of stacking a second one.
        ScanningActivity.setScanMode(2);
        ScanningActivity.toStartScan = true;
        Intent intent = new Intent(requireContext(), ScanningActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /** Shows the last privacy scan: none yet, the number of risky apps, or all clear. */
    public void updateStatus() {
        // Also stops when the fragment is detached, since requireContext below would throw.
        if (statusView == null || getActivity() == null) {
            return;
        }
        ScanPrefs.init(requireContext().getApplicationContext());
        // A null or non-numeric count counts as no risky apps.
        int risky = parseCount(ScanPrefs.getPrivacyCount());
        // Checked first, so a stored count is ignored while no scan has run: a scan number of 0
        // with count "2" still shows the first-scan message.
        if (ScanPrefs.getLastPrivacyScanNum() == 0) {
            statusView.setText(R.string.main_privacy_first);
        } else if (risky > 0) {
            statusView.setText(getString(R.string.scan_summary_info_privacy, risky));
        } else {
            statusView.setText(R.string.scan_result_privacy_ok);
        }
    }

    /**
     * For example, "3" gives 3, while null or "abc" gives 0.
     */
    private static int parseCount(String count) {
        try {
            return count == null ? 0 : Integer.parseInt(count);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
