/*
 * Starting Uninstall must fire an ACTION_DELETE intent for this app's own package and finish the
 * activity in the same launch.
 */
package com.pelsavio.tmmssuite.consumer.uninstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class UninstallTest {
    @Test
    public void opensTheSystemUninstallPromptForThisAppAndCloses() {
        Uninstall activity = Robolectric.buildActivity(Uninstall.class).setup().get();

        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, started.getAction());
        // The data is the package: URI that ACTION_DELETE takes, built from the activity's package
        // name.
        assertEquals("package:" + activity.getPackageName(), started.getDataString());
        assertTrue(activity.isFinishing());
    }
}
