/*
 * Checks which asset page HelpActivity loads into the WebView it places as its content root's
 * first child. The Pay Guard anchor loads a separate asset page, and no anchor loads the main help
 * page. An anchor the activity does not know makes it finish.
 */
package com.pelsavio.tmmssuite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    /**
     * Takes the WebView as the first child of android.R.id.content, that is, the view set as the
     * activity's whole content.
     */
    private static WebView page(HelpActivity activity) {
        return (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void anAnchorOpensItsHelpPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class).putExtra("anchor", "#Pay Guard");
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();

        // getLastLoadedUrl is the shadow's record of the last loadUrl call; nothing is rendered.
        assertEquals("file:///android_asset/TMMS_EvriVo_ja_JP.htm", Shadows.shadowOf(page(help)).getLastLoadedUrl());
    }

    @Test
    public void noAnchorOpensTheMainHelpAndAnUnknownOneCloses() {
        HelpActivity main = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals("file:///android_asset/TMMS_Help_ja_JP.htm", Shadows.shadowOf(page(main)).getLastLoadedUrl());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class).putExtra("anchor", "#Nothing");
        // An unknown anchor maps to no page, so the activity closes during setup instead of
        // showing a blank view.
        assertTrue(Robolectric.buildActivity(HelpActivity.class, intent).setup().get().isFinishing());
    }
}
