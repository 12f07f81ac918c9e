/*
 * Checks the About screen: its version label begins with the product_version string, and tapping
 * the licence entry starts ThirdPartyLicenseActivity, whose WebView is pointed at the bundled
 * 3plinfo.html asset. The asset is then opened directly and one byte read, so a URL naming a
 * missing or empty file fails.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class AboutPageActivityTest {

    @Test
    public void aboutShowsTheVersionAndOpensTheThirdPartyLicencePage() throws Exception {
        AboutPageActivity about = Robolectric.buildActivity(AboutPageActivity.class).setup().get();
        String version = ((TextView) about.findViewById(R.id.tv_product_version)).getText().toString();
        // The actual text is passed as the failure message, so a wrong prefix shows what was
        // displayed.
        assertTrue(version, version.startsWith(about.getString(R.string.product_version)));

        about.findViewById(R.id.tv_open_ssl).performClick();
        Intent started = Shadows.shadowOf(about).getNextStartedActivity();
        assertEquals(ThirdPartyLicenseActivity.class.getName(), started.getComponent().getClassName());

        ThirdPartyLicenseActivity licences = Robolectric.buildActivity(ThirdPartyLicenseActivity.class, started).setup().get();
        WebView page = licences.findViewById(R.id.wv_license);
        // Robolectric's WebView renders nothing; its shadow only records the last URL loaded,
        // which is why the asset is read separately below.
        assertEquals("file:///android_asset/3plinfo.html", Shadows.shadowOf(page).getLastLoadedUrl());
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("3plinfo.html")) {
            assertTrue(in.read() != -1);
        }
    }
}
