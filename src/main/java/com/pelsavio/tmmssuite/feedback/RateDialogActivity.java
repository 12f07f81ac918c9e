/*
 * Shows the rate-the-app prompt with three actions: open the store rating page, go to the feedback
 * form, or close. The source it was opened from arrives in the KEY_FROM extra, survives recreation
 * under KEY_STATE_FROM, and is passed on to FeedbackActivity.
 */
package com.pelsavio.tmmssuite.feedback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.pelsavio.tmmssuite.license.LicenseAdapter4KDDI;
import com.pelsavio.tmmssuite.license.LicenseManager;

import app.util2.AppStoreLauncher;

import resources.LayoutIds;
import resources.ResourceIds;
import resources.ViewIds;

public class RateDialogActivity extends Activity {
    private RateDialogPopupController.From selectedFrom = RateDialogPopupController.From.DEFAULT;
    private AppStoreLauncher checker;

    public RateDialogActivity() {
        checker = new AppStoreLauncher();
    }

    /**
     * Rating marks the review done and finishes only when a source is set and the store page
     * actually opened; feedback forwards the source and finishes; close just finishes; any other
     * view id is ignored.
     */
    public void onClick(final View v) {
        final int id = v.getId();
        if (id == ViewIds.rateLayout) {
            if (selectedFrom == null) {
                return;
            }

            if (!checker.openRatingPage(this, RateDialogActivity.class)) {
                return;
            }

            final RateDialogPopupController controller = new RateDialogPopupController(this);
            controller.markReviewed();
        } else if (id == ViewIds.feedbackButton) {
            final Intent feedbackActivity = new Intent(RateDialogActivity.this,
                    FeedbackActivity.class);
            feedbackActivity.putExtra(RateDialogPopupController.KEY_FROM, selectedFrom);
            startActivity(feedbackActivity);
        } else if (id != ViewIds.closeButton) { return; }
        finish();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutIds.activityRateDialog);
        // Is null when the intent lacks KEY_FROM, and a null source makes the rating action in
        // onClick do nothing.
        selectedFrom = (RateDialogPopupController.From) getIntent().getExtras().get(RateDialogPopupController.KEY_FROM);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        selectedFrom = (RateDialogPopupController.From) savedInstanceState.getSerializable(RateDialogPopupController.KEY_STATE_FROM);
    }

    @Override
    public void onResume() {
        super.onResume();

        final LinearLayout ratingLayout = (LinearLayout)findViewById(ViewIds.rateLayout);

        // The rating row is hidden only when the services are not SMART_PASS and the
        // rateAppEnabled string is exactly "false"; with SMART_PASS it always stays visible.
        boolean isKDDISPServices = LicenseManager.getServices(RateDialogActivity.this).equals(LicenseAdapter4KDDI.KDDIServices.SMART_PASS);
        if (!isKDDISPServices && getString(ResourceIds.rateAppEnabled).equals("false")) {
            ratingLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(RateDialogPopupController.KEY_STATE_FROM, selectedFrom);
    }
}
