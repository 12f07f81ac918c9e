/*
 * Builds WtpDemoActivity once and checks the visibility and text of its views. The link keeps its
 * block page text even while hidden, as the startsWith check shows.
 */
package com.pelsavio.tmmssuite.consumer.wtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelsavio.tmmssuite.oemkddi.jp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The licence stand-in refuses, so WtpDemoActivity hides the sample block page link and shows the
 * licence panel with the trial wording (no registered account).
 */
@RunWith(RobolectricTestRunner.class)
public class WtpDemoActivityTest {

    @Test
    public void withoutLicenceTheDemoShowsTheLicencePanelInsteadOfTheLink() {
        WtpDemoActivity demo = Robolectric.buildActivity(WtpDemoActivity.class).setup().get();
        TextView link = demo.findViewById(R.id.tv_feature_demo_link);
        // Only the start of the link text is fixed; anything after the block page string is
        // allowed.
        assertTrue(link.getText().toString().startsWith(demo.getString(R.string.feature_demo_block_page)));
        assertEquals(View.GONE, link.getVisibility());
        assertEquals(View.GONE, demo.findViewById(R.id.img_open_url).getVisibility());
        // The licence panel takes the place of the link and its icon, which are GONE rather than
        // INVISIBLE and so take no space in the layout.
        assertEquals(View.VISIBLE, demo.findViewById(R.id.ll_license_expired).getVisibility());
        assertEquals(demo.getString(R.string.feature_demo_trial_license_expired),
                ((TextView) demo.findViewById(R.id.tv_feature_demo_license_desc)).getText().toString());
        assertEquals(demo.getString(R.string.buy_activite),
                ((Button) demo.findViewById(R.id.btn_activate_now)).getText().toString());
    }
}
