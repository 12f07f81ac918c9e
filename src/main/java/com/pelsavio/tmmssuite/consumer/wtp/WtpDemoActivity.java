/*
 * Shows a feature-demo screen whose content is chosen in onResume by license state: either a
 * tappable link to a sample blocking page, or a license panel with renew or buy wording. Views are
 * bound once in onCreate and refreshed on each resume. Tapping the link builds a block-page URL
 * with the feature-demo page URL embedded in it and opens it in one chosen browser package,
 * showing a toast if that fails.
 */
package com.pelsavio.tmmssuite.consumer.wtp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.tracker.FireBaseTracker;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;

import app.util.BrowserFinder;

import app.version.VersionInfo;

import app.util2.ReviewStageCalculator;
import app.util2.LocaleMap;
import app.util2.LogTag;

public class WtpDemoActivity extends TrackedActivity {
    private static final String logTag = LogTag.buildTag(WtpDemoActivity.class);
    /**
     * Built from the same class as logTag; this one is used for lifecycle and click logging.
     */
    private static final String activityTag = app.util2.LogTag.buildTag(WtpDemoActivity.class);

    TextView licenseDescView;
    TextView introView;
    TextView linkView;
    ImageView openUrlImage;

    LinearLayout licenseExpiredLayout;
    Button activateButton;

    /**
     * Static accessor that lets the anonymous click listener in onCreate get this activity's
     * block-page URL.
     */
    static String getBlockPageLink(WtpDemoActivity act) {
        return act.buildBlockPageUrl();
    }

    static String getActivityTag() {
        return activityTag;
    }

    static String getLogTag() {
        return logTag;
    }

    /**
     * The result is the wrs_block_page resource string followed by a query; Address carries
     * buildFeatureDemoUrl's result, edition is fixed at "0", and wtplv is the boxed review stage
     * so it fits a %s slot.
     */
    private String buildBlockPageUrl() {
        String locale = LocaleMap.resolveLocale(getResources().getConfiguration().locale.toString());

        String wrsBlockpageUrl = getString(R.string.wrs_block_page) +
                String.format(
                        "LOCALE=%s&Address=%s&Type=%s&BlockedType=WRS&version=%s&pfversion=%s&edition=%s&wtplv=%s&OEM=%s#",
                        locale, buildFeatureDemoUrl(), getString(R.string.risk_type_name_1),
                        VersionInfo.getVersion(), Build.VERSION.RELEASE, "0", Integer.valueOf(ReviewStageCalculator.computeReviewStage()),
                        getString(R.string.oem_for_wrs_block_page));

        // The builder only copies the finished string, so the returned value equals
        // wrsBlockpageUrl.
        StringBuilder result = new StringBuilder();
        result.append(wrsBlockpageUrl);
        Log.d(logTag, "feature demo block link:" + result);
        return result.toString();
    }

    /**
     * Uses the application context's locale, where buildBlockPageUrl uses the activity's; with
     * prefix P and locale resolving to L the result is "P" + "L" + "/FeatureDemo.html".
     */
    private String buildFeatureDemoUrl() {
        String lang = LocaleMap.resolveLocale(getApplicationContext().getResources().getConfiguration().locale.toString());
        StringBuilder featureDemoUrl = new StringBuilder();
        featureDemoUrl.append(getString(R.string.feature_demo_block_page));
        featureDemoUrl.append(lang);
        featureDemoUrl.append("/FeatureDemo.html");
        Log.d(logTag, "feature demo link:" + featureDemoUrl);
        return featureDemoUrl.toString();
    }


    /**
     * NEW_TASK lets a non-activity context start this screen; CLEAR_TOP finishes activities above
     * an existing instance instead of stacking a new one.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, WtpDemoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public void startFreeTrial() {

    }

    /**
     * Only the free-trial button id is handled; any other view id falls through and does nothing.
     */
    public void click(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_start_free_trial:
                startFreeTrial();
                break;
            default:
                break;
        }
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        Log.d(activityTag, "onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wtp_demo);

        Intent intent = getIntent();
        // Defaults to true, so callers such as launch that set no extra get the action bar.
        boolean withActionBar = intent.getBooleanExtra("with_action_bar", true);

        openUrlImage = (ImageView) findViewById(R.id.img_open_url);
        licenseExpiredLayout = (LinearLayout) findViewById(R.id.ll_license_expired);
        activateButton = (Button) findViewById(R.id.btn_activate_now);
        licenseDescView = (TextView) findViewById(R.id.tv_feature_demo_license_desc);
        introView = (TextView) findViewById(R.id.intro_check);
        linkView = (TextView) findViewById(R.id.tv_feature_demo_link);
        linkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Log.d(activityTag, "Show sample blocking page");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // The intent is BROWSABLE and ACTION_VIEW, and setPackage below pins it to one
                    // browser.
                    intent.setData(Uri.parse(getBlockPageLink(WtpDemoActivity.this)));
                    // Prefer Chrome, then the Samsung browser, otherwise the AOSP browser
                    boolean chromeAvailable = BrowserFinder.isPackageInstalled("com.android.chrome");
                    boolean sbrowserAvailable = BrowserFinder.isPackageInstalled("com.sec.android.app.sbrowser");

                    // Used when neither Chrome nor the Samsung browser is installed; because
                    // setPackage restricts resolution to this package, an absent package makes
                    // startActivity throw ActivityNotFoundException, caught below.
                    String browserName = "com.android.browser";

                    if (chromeAvailable){
                        browserName = "com.android.chrome";
                    } else if (sbrowserAvailable){
                        browserName = "com.sec.android.app.sbrowser";
                    }

                    intent.setPackage(browserName);

                    // Logged before startActivity, so the tap is recorded even when no browser
                    // opens.
                    FireBaseTracker.getInstance(getApplicationContext()).logWtpDemoTestUrlTapped();

                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.d(getLogTag(),e.getMessage());
                    // The user sees a long toast instead of a crash when no matching browser
                    // activity exists.
                    Toast.makeText(WtpDemoActivity.this,getString(R.string.toast_error_message_for_no_browser),Toast.LENGTH_LONG).show();
                }
            }
        });

        if (withActionBar) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.feature_demo_title);
        } else {
            getSupportActionBar().hide();
        }

        // Set the link view
        linkView.setText(buildFeatureDemoUrl());
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow enabled in onCreate closes this screen instead of navigating to a parent.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
	protected void onResume() {
        // Runs on each return to the screen, so the layout follows license state changes made
        // while it was away.
        super.onResume();
        int introViewText;
        // Active license: the link and icon are hidden and the license panel is shown; only when
        // the job manager needs a license refresh and isBackgroundRestricted is also true does it
        // use the full-license text with renew, otherwise trial text with buy.
        if (LicenseManager.isLicenseActive(this)) {
            linkView.setVisibility(View.GONE);
            openUrlImage.setVisibility(View.GONE);
            introView.setText(R.string.activity_webguard_how_desc);

            licenseExpiredLayout.setVisibility(View.VISIBLE);
            NetworkJobManager jobManager = NetworkJobManager.getInstance(this);

            if (jobManager.needsLicenseRefresh() && LicenseManager.isBackgroundRestricted(jobManager)) {
                licenseDescView.setText(R.string.feature_demo_full_license_expired);
                activateButton.setText(R.string.renew_activite);
            } else {
                licenseDescView.setText(R.string.feature_demo_trial_license_expired);
                activateButton.setText(R.string.buy_activite);
            }
        } else {
            // Each branch sets every visibility explicitly, so views hidden by an earlier resume
            // come back here.
            licenseExpiredLayout.setVisibility(View.GONE);
            introViewText = R.string.feature_demo_desc;
            linkView.setTextColor(getResources().getColor(R.color.scan_percent_blue));
            openUrlImage.setImageDrawable(getResources().getDrawable(R.drawable.img_open_url));
            linkView.setVisibility(View.VISIBLE);
            openUrlImage.setVisibility(View.VISIBLE);
            introView.setText(introViewText);
        }
    }
}
