package com.pelsavio.fcm;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.text.HtmlCompat;

import com.pelsavio.tmmssuite.service.TmmsPushMsgService;

import java.util.HashMap;

import resources.ViewIds;
import resources.LayoutIds;
import resources.ResourceIds;

import app.util2.LogTag;

/**
 * 
 * An Activity used to display a dialog upon receiving FCM downstream messages.
 *
 */
public class TmmsPushMsgActivity extends Activity implements View.OnClickListener {
    private static final String TAG = LogTag.buildTag(TmmsPushMsgActivity.class);

    /**
     * Maps DIALOG_ACTION values to an activity class name in this app or to a Play Store URL; any
     * value not listed here makes showDialogFromIntent close the activity.
     */
    private static final HashMap<String, String> actionTargets = new HashMap<>();
    static {
        actionTargets.put("OPEN_MAIN",
                "com.pelsavio.tmmssuite.consumer.main.ui.TmmsSuiteComMainEntry");
        actionTargets.put("OPEN_APPSCANNER",
                "com.pelsavio.tmmssuite.consumer.scanner.threat.ThreatScannerMain");
        actionTargets.put("OPEN_APPPERMISSION",
                "com.pelsavio.tmmssuite.consumer.scanner.privacy.PrivacyScannerMainActivity");
        actionTargets.put("OPEN_WTP", "com.pelsavio.tmmssuite.consumer.wtp.WtpMainActivity");
        actionTargets.put("OPEN_CALLBLOCK_EXPORTBLOCKLIST",
                "com.pelsavio.tmmssuite.consumer.antispam.CallBlockUnavailableAlert");
        actionTargets.put("OPEN_REPORT",
                "com.pelsavio.tmmssuite.consumer.appreport.activity.ReportMainActivity");
        actionTargets.put("OPEN_GOOGLEPLAY_ONEBINARY",
                "market://details?id=com.pelsavio.tmmssuite.oemkddi.jp");
    }

    /**
     * Taken only from actionTargets; null when DIALOG_ACTION was missing or empty.
     */
    private String targetComponent;
    /**
     * Set only for button styles in customOkButtons with a non-empty URL; on OK it takes
     * precedence over targetComponent.
     */
    private String linkUrl;

    /**
     * Set up dialog properly according to downstream push msg.
     *
     * Note: The FCM message is expected to contain the following extras:
     *
     * DIALOG_TITLE -- Title caption of dialog
     * DIALOG_TEXT -- Body text of dialog (shown as plain text)
     * DIALOG_BUTTON -- Button style of dialog
     * DIALOG_BUTTON_CAPTION -- Caption of the ok button
     * DIALOG_BUTTON_URL -- URL opened by the ok button
     * LINK_CAPTION - Caption to be formatted inside &lt;a&gt; tag
     * LINK_URL - URL passed in the above formatted &lt;a&gt; tag
     * DIALOG_ACTION - Identifier of activity to launch
     *
     *
     * @param intent The Intent object containing the received FCM push msg
     */
    private void showDialogFromIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Any other action, or a null intent, leaves the layout unfilled with no click listeners
        // and does not finish the activity.
        if (intent.getAction() != null && intent.getAction()
                .equals("com.pelsavio.tmms.action.open.dialog")) {
            final String title = intent.getStringExtra("DIALOG_TITLE");
            final String text = intent.getStringExtra("DIALOG_TEXT");

            String button = intent.getStringExtra("DIALOG_BUTTON");
            String buttonCaption = intent.getStringExtra("DIALOG_BUTTON_CAPTION");
            String buttonUrl = intent.getStringExtra("DIALOG_BUTTON_URL");

            final String linkCaption = intent.getStringExtra("LINK_CAPTION");
            final String link = intent.getStringExtra("LINK_URL");

            final String actionType = intent.getStringExtra("DIALOG_ACTION");

            // OPEN_CALLBLOCK_EXPORTBLOCKLIST passes this check because it is a key of
            // actionTargets, and is then rejected by the next branch.
            if (TextUtils.isEmpty(title) || TextUtils.isEmpty(text) || !(
                    actionTargets.containsKey(actionType) || TextUtils.isEmpty(actionType))) {
                // neither title nor text shall be empty
                // actionType shall either be empty or one of the defined targets
                Log.e(TAG, "Illegal FCM message: title or text may be missing, or action is not in list");
                finish();
                return;
            } else if (!TextUtils.isEmpty(actionType) && (
                    "OPEN_CALLBLOCK".equals(actionType) || "OPEN_CALLBLOCK_EXPORTBLOCKLIST"
                            .equals(actionType))) {
                // attempting to show call block notification for non-call block build, ignore
                Log.e(TAG,
                        "Attempting to show call block notification for non-call block build, ignore.");
                finish();
                return;
            }

            targetComponent = actionTargets.get(actionType);
            // set title
            TextView titleView = findViewById(ViewIds.dialogTitle);
            titleView.setText(title);

            // set body text
            TextView textView = findViewById(ViewIds.dialogText);
            textView.setText(text);

            // set button caption
            Button okButton = findViewById(ViewIds.okButton);
            okButton.setOnClickListener(this);
            // For other styles the layout's caption stays and OK falls back to targetComponent.
            if (TmmsPushMsgService.customOkButtons.contains(button)) {
                if (!TextUtils.isEmpty(buttonCaption)) {
                    okButton.setText(buttonCaption);
                }
                if (!TextUtils.isEmpty(buttonUrl)) {
                    linkUrl = buttonUrl;
                }
            }

            // optionally display the cancel button
            Button cancel = findViewById(ViewIds.cancelButton);
            cancel.setOnClickListener(this);
            // Cancel is shown only for styles in okCancelButtons.
            if (TmmsPushMsgService.okCancelButtons.contains(button)) {
                cancel.setVisibility(View.VISIBLE);
            } else {
                cancel.setVisibility(View.GONE);
            }

            // optionally display the link
            TextView linkView = findViewById(ViewIds.dialogLink);
            // If only one of caption and URL is given, or the URL does not parse, buildLinkHtml
            // returns "" and the link view keeps its layout visibility.
            if (TextUtils.isEmpty(linkCaption) && TextUtils.isEmpty(link)) {
                linkView.setVisibility(View.GONE);
            } else {
                String linkText = PushIntents.buildLinkHtml(linkCaption, link);
                if (!TextUtils.isEmpty(linkText)) {
                    linkView.setText(HtmlCompat.fromHtml(linkText, 0));
                    // Without LinkMovementMethod the anchor would be shown but not respond to
                    // taps.
                    linkView.setMovementMethod(LinkMovementMethod.getInstance());
                    linkView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        if (v.getId() == ViewIds.okButton) {// ok button
            // Failures here only show a toast; the dialog closes either way.
            if (!TextUtils.isEmpty(linkUrl)) {
                Uri url = Uri.parse(linkUrl);
                intent = new Intent(Intent.ACTION_VIEW, url);
                try {
                    startActivity(intent);

                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, ResourceIds.cannotOpenMessage, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else if (!TextUtils.isEmpty(targetComponent)) {
                // Class names become explicit components, market URLs are bound to the Play Store
                // app.
                intent = PushIntents.buildOpenIntent(this, targetComponent);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    // The user might not have Google Play installed,
                    // automatically redirect to web url of Play Store
                    String webUrl = PushIntents.toWebUrl(targetComponent);
                    if (!webUrl.isEmpty()) {
                        try {
                            startActivity(PushIntents.buildOpenIntent(this, webUrl));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(this, ResourceIds.cannotOpenMessage, Toast.LENGTH_SHORT).show();
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
        // both cases will close the dialog;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Must come before setContentView; Android rejects window features requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(LayoutIds.pushMsgDialog);
        // Touching outside must not dismiss the dialog; only the buttons close it.
        setFinishOnTouchOutside(false);

        showDialogFromIntent(getIntent());
    }
}
