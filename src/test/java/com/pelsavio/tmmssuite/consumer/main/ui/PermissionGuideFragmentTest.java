/*
 * Checks that asking for the location permission on the permission request screen shows a guide
 * dialog rather than the system prompt. It also checks that accepting the guide opens the app's
 * details page in system settings and removes the guide. The request is made directly on the
 * permission type. The main looper is idled after each step so queued fragment transactions and
 * click handlers have run before anything is asserted.
 */
package com.pelsavio.tmmssuite.consumer.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PermissionGuideFragmentTest {

    @Test
    public void locationIsAskedThroughTheGuideWhichOpensTheAppDetails() {
        Application app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard");
        Intent intent = new Intent(app, PermissionRequestActivity.class).putExtra("KEY_FROM", "from_pay_guard_toggle");
        PermissionRequestActivity activity = Robolectric.buildActivity(PermissionRequestActivity.class, intent).setup().get();

        PermissionRequestActivity.PermissionType.DANGEROUS_PERMISSION_LOCATION.requestPermission(activity);
        ShadowLooper.idleMainLooper();
        // The newest fragment is the last one in the manager's list, so the shown dialog is read
        // from the end of that list.
        Fragment shown = activity.getSupportFragmentManager().getFragments().get(activity.getSupportFragmentManager().getFragments().size() - 1);
        assertTrue(shown instanceof PermissionGuideFragment);
        PermissionGuideFragment guide = (PermissionGuideFragment) shown;

        ((android.app.AlertDialog) guide.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The settings intent is started through the application, so the application's shadow is
        // the one asked for it.
        Intent opened = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertFalse(guide.isAdded());
    }
}
