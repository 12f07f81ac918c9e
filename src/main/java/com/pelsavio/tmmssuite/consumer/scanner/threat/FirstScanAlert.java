package com.pelsavio.tmmssuite.consumer.scanner.threat;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

/**
 * Shown instead of the threat scanner until a first full scan has run: it asks for that scan
 * and opens the threat scanner screen to start it.
 */
public class FirstScanAlert extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setMessage(R.string.antimalware_desc_scan_alert)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    startActivity(new Intent(this, ThreatScannerMain.class));
                    finish();
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish())
                .show();
    }
}
