/*
 * Shows the manageSpace layout without a title bar and closes itself when the exit button is
 * tapped.
 */
package com.pelsavio.tmmssuite.uninstallprotection;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import resources.LayoutIds;
import resources.ViewIds;

public class ManageSpace extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.manageSpace);

        Button exitBtn = (Button)findViewById(ViewIds.exitButton);
        exitBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }
        );
    }
}
