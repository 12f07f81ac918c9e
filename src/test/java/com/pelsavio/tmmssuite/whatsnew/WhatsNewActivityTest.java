package com.pelsavio.tmmssuite.whatsnew;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

import app.whatsnew.WhatsNewManager;
import app.whatsnew.WhatsNewNotifier;
import resources.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class WhatsNewActivityTest {

    @Test
    public void okWithTheConsentBoxTurnsWhatsNewOffAndWithoutItKeepsItOn() {
        WhatsNewManager manager = new WhatsNewManager(RuntimeEnvironment.getApplication());
        manager.initialize();

        WhatsNewActivity page = Robolectric.buildActivity(WhatsNewActivity.class).setup().get();
        page.findViewById(ViewIds.okButton).performClick();
        assertTrue(page.isFinishing());
        assertTrue(manager.isShowWhatsNew());

        page = Robolectric.buildActivity(WhatsNewActivity.class).setup().get();
        ((CheckBox) page.findViewById(ViewIds.consentCheckBox)).setChecked(true);
        page.findViewById(ViewIds.okButton).performClick();
        assertTrue(page.isFinishing());
        assertFalse(manager.isShowWhatsNew());
    }

    @Test
    public void inTheAppsLicenceStateTheCheckShowsNothingAndClearsAPostedNotice() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications = Shadows.shadowOf(
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        WhatsNewManager manager = new WhatsNewManager(app);
        manager.initialize();
        assertTrue(manager.shouldRefreshNotifications());
        assertTrue(manager.needsInformationUpdate());

        new WhatsNewNotifier().showWhatsNewNotification(app);
        assertNotNull(notifications.getNotification(60003));
        // The licence check (the licence stand-in always refuses) keeps the page and its notice away.
        assertFalse(manager.showNotificationIfNeeded());
        assertNull(notifications.getNotification(60003));
        assertFalse(manager.checkWhatsNew());
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());

        manager.markWhatsNewSeen();
        assertFalse(manager.shouldRefreshNotifications());
        assertFalse(manager.needsInformationUpdate());
    }
}
