/*
 * Builds the ManageSpace screen through its full start-up and checks that tapping its exit button
 * finishes it.
 */
package com.pelsavio.tmmssuite.uninstallprotection;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import resources.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class ManageSpaceTest {

    @Test
    public void exitClosesTheScreen() {
        ManageSpace activity = Robolectric.buildActivity(ManageSpace.class).setup().get();
        activity.findViewById(ViewIds.exitButton).performClick();
        // The screen counts as closed once finish() has been called. No lifecycle step after setup
        // is driven.
        assertTrue(activity.isFinishing());
    }
}
