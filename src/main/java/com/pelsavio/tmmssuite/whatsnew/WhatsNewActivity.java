/*
 * Shows a dialog-style screen about new features at 85% of the display width, fills its header and
 * linked description, and closes on OK, turning off later showings through WhatsNewManager only
 * when the consent box is checked and logging the tap with the box state.
 */
package com.pelsavio.tmmssuite.whatsnew;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelsavio.tmmssuite.tracker.FireBaseTracker;

import resources.LayoutIds;
import resources.ResourceIds;
import resources.ViewIds;

import app.util2.LinkTouchMethod;

import linkify.LinkifyUtil;

import app.whatsnew.WhatsNewManager;

public class WhatsNewActivity extends Activity {
    CheckBox consentCheckBox;
    private void setupButtons() {
        Button okBtn = findViewById(ViewIds.okButton);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // consentCheckBox is assigned after this listener is set, which works because a
                // click can only come after setup ends; an unchecked box leaves the setting alone,
                // so the screen can appear again.
                if(consentCheckBox.isChecked()) {
                    WhatsNewManager whatsNewManager = new WhatsNewManager(WhatsNewActivity.this);
                    whatsNewManager.setShowWhatsNew(false);
                }
                FireBaseTracker.getInstance(WhatsNewActivity.this).logWhatsNewOkTapped(consentCheckBox.isChecked());
                WhatsNewActivity.this.finish();
            }
        });
        consentCheckBox = findViewById(ViewIds.consentCheckBox);
    }

    private void setupDescription() {
        TextView header = findViewById(ViewIds.headerText);
        String headerText = getString(ResourceIds.whatsNewHeader, getString(ResourceIds.appName));
        header.setText(headerText);

        TextView descBody = findViewById(ViewIds.descriptionText);
        String toggleText = getString(ResourceIds.whatsNewToggle);
        String descBodyText = getString(ResourceIds.whatsNewDescription, toggleText);
        LinkifyUtil.linkify(descBody, descBodyText);
        descBody.setTag(Integer.valueOf(1000));
        descBody.setMovementMethod(LinkTouchMethod.getInstance());

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView adds content, so
        // this call must stay first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.whatsNewLayout);

        //Set Width
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // For example a 1080-pixel-wide display gives a 918-pixel window; the cast drops any
        // fraction.
        int width = (int) (metrics.widthPixels * 0.85);
        getWindow().getAttributes().width = width;
        setFinishOnTouchOutside(false);


        setupDescription();
        setupButtons();
    }
}
