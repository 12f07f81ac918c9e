/*
 * Walks the rating prompt from RateDialogPopupController to RateDialogActivity and on to
 * FeedbackActivity, with RateSettings as the state they share. The helper asks the controller to
 * show the prompt from a plain host activity, captures the started intent and builds the prompt
 * from it. Closing the prompt stores when it was shown and leaves the review flag unset, so
 * another request within seven days is refused. Rating sets the flag and opens an ACTION_VIEW
 * intent, after which no request is honoured. showRateDialogIfDue takes the current time as an
 * argument, so the seven-day boundary is tested with exact numbers.
 */
package com.pelsavio.tmmssuite.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import rate.settings.RateSettings;
import resources.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class RateDialogActivityTest {

    /** The screen the prompt is asked from, as the scan result screens do. */
    private final android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();

    /**
     * Fails the test unless tryShowRateDialog returns true and the started activity is
     * RateDialogActivity. Each test therefore starts from a prompt that was really shown.
     */
    private RateDialogActivity prompt(Application app) {
        RateDialogPopupController controller = new RateDialogPopupController(host);
        assertTrue(controller.tryShowRateDialog(host, RateDialogPopupController.From.SETTING_MENU));
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(RateDialogActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(RateDialogActivity.class, started).setup().get();
    }

    @Test
    public void aRatingGivenOpensTheStoreAndEndsThePromptsWhileADismissedOneOnlyWaits() {
        Application app = RuntimeEnvironment.getApplication();
        RateSettings settings = new RateSettings(app);

        RateDialogActivity dismissed = prompt(app);
        // Closing stores a non-zero shown date but no review, which starts the seven-day wait.
        dismissed.onClick(dismissed.findViewById(ViewIds.closeButton));
        assertTrue(dismissed.isFinishing());
        assertFalse(settings.isReviewed());
        assertTrue(settings.getRateDialogShowedDate() > 0);
        // Asked again within seven days: not yet.
        assertFalse(new RateDialogPopupController(app).tryShowRateDialog(host, RateDialogPopupController.From.SETTING_MENU));

        // resetReviewState makes the prompt showable again at once, since the next prompt call
        // asserts that tryShowRateDialog returns true.
        new RateDialogPopupController(app).resetReviewState();
        RateDialogActivity rated = prompt(app);
        // Tapping the rate layout starts the store view, finishes the prompt and marks the review
        // done.
        rated.onClick(rated.findViewById(ViewIds.rateLayout));
        Intent store = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(rated.isFinishing());
        assertTrue(settings.isReviewed());
        // Reviewed: never asked again, even after the wait.
        assertFalse(new RateDialogPopupController(app).showRateDialogIfDue(host, Long.MAX_VALUE / 2, RateDialogPopupController.From.SETTING_MENU));
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void thePromptIsDueSevenDaysAfterItWasLastShown() {
        Application app = RuntimeEnvironment.getApplication();
        RateDialogPopupController controller = new RateDialogPopupController(app);
        // Last shown at 1000 ms, so the prompt becomes due at 1000 + 604,800,000 = 604,801,000.
        new RateSettings(app).setRateDialogShowedDate(1000);
        // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. The long literal keeps the product in long
        // arithmetic.
        long week = 7L * 24 * 60 * 60 * 1000;

        // One millisecond short of a week is not due, and exactly a week is due, so the boundary
        // is inclusive. A null source refuses the prompt even when it is due.
        assertFalse(controller.showRateDialogIfDue(host, 1000 + week - 1, RateDialogPopupController.From.SETTING_MENU));
        assertFalse(controller.showRateDialogIfDue(host, 1000 + week, null));
        assertTrue(controller.showRateDialogIfDue(host, 1000 + week, RateDialogPopupController.From.SETTING_MENU));
    }

    @Test
    public void feedbackOpensThePageForItsSourceAndRefusesUntrustedHosts() {
        Application app = RuntimeEnvironment.getApplication();
        RateDialogActivity prompt = prompt(app);
        // The feedback button opens FeedbackActivity. For a prompt asked from SETTING_MENU, its
        // page URL carries from=1.
        prompt.onClick(prompt.findViewById(ViewIds.feedbackButton));
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), started.getComponent().getClassName());

        // The device has its external storage (the storage-access check asks about it).
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard");
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, started).setup().get();
        android.webkit.WebView view = feedback.findViewById(ViewIds.webView);
        org.robolectric.shadows.ShadowWebView shadow = Shadows.shadowOf(view);
        assertTrue(shadow.getLastLoadedUrl(), shadow.getLastLoadedUrl().contains("from=1"));
        // shouldOverrideUrlLoading returns true for a host other than the support site, so the
        // WebView does not load it. It returns false for the support host, which loads.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(view, "https://elsewhere.invalid/form"));
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(view, "https://support.vendor.example/form"));
    }
}
