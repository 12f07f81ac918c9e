/*
 * Checks TmmsRestartActivity both ways. Built from the intent that createRestartIntent makes, it
 * starts the Login screen and finishes. Built from a bare intent, it starts nothing and only
 * finishes.
 */
package com.pelsavio.tmmssuite.setting.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class TmmsRestartActivityTest {
    @Test
    public void restartsTheAppThroughLogin() {
        // The intent from createRestartIntent carries the extras that send the activity on to
        // Login. The second test shows that without them it does not go on.
        Intent restart = TmmsRestartActivity.createRestartIntent(RuntimeEnvironment.getApplication());
        TmmsRestartActivity activity = Robolectric.buildActivity(TmmsRestartActivity.class, restart).setup().get();

        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("com.pelsavio.tmmssuite.consumer.login.ui.Login", started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutThePidOfTheOldProcessItOnlyFinishes() {
        // buildActivity with no intent gives a default one, so none of the restart extras are
        // present.
        TmmsRestartActivity activity = Robolectric.buildActivity(TmmsRestartActivity.class).setup().get();

        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
