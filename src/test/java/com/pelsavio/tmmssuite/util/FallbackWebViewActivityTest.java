/*
 * Checks that FallbackWebViewActivity loads the address passed in its "url" extra, and that its
 * WebViewClient takes over link navigation. A link to another host is swallowed without loading. A
 * link to the same domain's www host is loaded into the same view. Without the extra the screen
 * finishes during setup.
 */
package com.pelsavio.tmmssuite.util;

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
import org.robolectric.shadows.ShadowWebView;

import resources.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class FallbackWebViewActivityTest {

    @Test
    public void showsThePageAndFollowsOnlyTrustedLinks() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FallbackWebViewActivity.class)
                .putExtra("url", "https://vendor.example/eula");
        FallbackWebViewActivity activity = Robolectric.buildActivity(FallbackWebViewActivity.class, intent).setup().get();
        WebView view = activity.findViewById(ViewIds.webView);
        ShadowWebView shadow = Shadows.shadowOf(view);
        assertEquals("https://vendor.example/eula", shadow.getLastLoadedUrl());

        // A true result means the client handled the link itself. The unchanged last URL on the
        // next line shows it loaded nothing for the other host.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(view, "https://elsewhere.invalid/x"));
        assertEquals("https://vendor.example/eula", shadow.getLastLoadedUrl());
        // The result is also true here, but this time the client loads the link itself, so the
        // last loaded URL moves to the www page.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(view, "https://www.vendor.example/privacy"));
        assertEquals("https://www.vendor.example/privacy", shadow.getLastLoadedUrl());
    }

    @Test
    public void withoutAUrlItCloses() {
        // The intent carries no extras at all, and setup alone is enough for the activity to
        // finish.
        assertTrue(Robolectric.buildActivity(FallbackWebViewActivity.class).setup().get().isFinishing());
    }
}
