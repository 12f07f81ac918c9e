/*
 * Checks that the What's New page, dismissed with OK, turns What's New off in WhatsNewManager only
 * when its consent box is ticked. Left unticked, the setting stays on.
 */
package com.pelsavio.tmmssuite.whatsnew;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.whatsnew.WhatsNewManager;
import resources.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class WhatsNewActivityTest {

    @Test
    public void okWithTheConsentBoxTurnsWhatsNewOffAndWithoutItKeepsItOn() {
        WhatsNewManager manager = new WhatsNewManager(RuntimeEnvironment.getApplication());
        // initialize leaves the manager in the state where isShowWhatsNew is true, which the first
        // check relies on.
        manager.initialize();

        WhatsNewActivity page = Robolectric.buildActivity(WhatsNewActivity.class).setup().get();
        page.findViewById(ViewIds.okButton).performClick();
        assertTrue(page.isFinishing());
        // The same manager instance is read after each page closes, and no refresh call is made
        // between the two checks.
        assertTrue(manager.isShowWhatsNew());

        page = Robolectric.buildActivity(WhatsNewActivity.class).setup().get();
        ((CheckBox) page.findViewById(ViewIds.consentCheckBox)).setChecked(true);
        page.findViewById(ViewIds.okButton).performClick();
        assertTrue(page.isFinishing());
        // The OK tap is the same as before. Only the ticked box changes the outcome.
        assertFalse(manager.isShowWhatsNew());
    }
}
