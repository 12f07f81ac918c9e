/*
 * Opens WarningMessageActivity as the uninstall confirmation and checks its two controls. The
 * support link starts a view whose ver query parameter equals VersionInfo.getVersion(). The No
 * button finishes the activity after broadcasting cancel_warning with the app's package name as a
 * category.
 */
package com.pelsavio.tmmssuite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

import app.version.VersionInfo;

import resources.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class WarningMessageActivityTest {

    @Test
    public void declinedUninstallWarningTellsTheRedirectReceiverAndCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WarningMessageActivity.class)
                .putExtra("dialogType", "confirm_uninstall");
        WarningMessageActivity activity = Robolectric.buildActivity(WarningMessageActivity.class, intent).setup().get();

        activity.findViewById(ViewIds.supportDetailLink).performClick();
        // The support link's URI must carry the running version so the support page matches this
        // build.
        Uri details = Shadows.shadowOf(activity).getNextStartedActivity().getData();
        assertEquals(VersionInfo.getVersion(), details.getQueryParameter("ver"));

        activity.findViewById(ViewIds.uninstallNoButton).performClick();

        assertTrue(activity.isFinishing());
        // Broadcasts sent through the application are recorded in order, so the last one is the
        // one the No button sent.
        List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent cancel = sent.get(sent.size() - 1);
        assertEquals("cancel_warning", cancel.getAction());
        assertTrue(cancel.hasCategory(activity.getPackageName()));
    }
}
