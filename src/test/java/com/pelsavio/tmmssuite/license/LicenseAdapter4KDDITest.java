package com.pelsavio.tmmssuite.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelsavio.tmmssuite.featurecontrol.FeatureController;
import com.pelsavio.tmmssuite.license.LicenseAdapter4KDDI.KDDIServices;
import com.pelsavio.tmmssuite.service.LicensePreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseAdapter4KDDITest {
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The store is one per process, so each test starts from a device without a license.
     */
    @Before
    public void clearDevice() {
        LicensePreferences.getInstance(context).clearLicense();
    }

    private static LicenseSnapshot state(LicenseAdapter adapter) {
        return (LicenseSnapshot) adapter.getState();
    }

    @Test
    public void aNewDeviceHasNoLicense() {
        LicenseAdapter4KDDI adapter = new LicenseAdapter4KDDI(context);
        assertEquals(KDDIServices.NONE, state(adapter).getServices());
        assertFalse(adapter.isActive());
        assertEquals(FeatureController.FeatureStatus.DISABLE,
                adapter.getFeatureStatuses().get(FeatureController.Feature.THREAT_SCAN));
    }

    @Test
    public void aFreeTrialIsActiveUntilItsExpiryAndKeptOnTheDevice() {
        long now = System.currentTimeMillis();
        LicenseAdapter4KDDI adapter = new LicenseAdapter4KDDI(context);
        adapter.execute(new LicenseSnapshot(KDDIServices.FREE_TRIAL,
                String.valueOf(now + 10 * DAY), String.valueOf(now - 20 * DAY)));
        assertTrue(adapter.isActive());
        assertEquals(FeatureController.FeatureStatus.ENABLE,
                adapter.getFeatureStatuses().get(FeatureController.Feature.THREAT_SCAN));

        // A second adapter reads the same state from the device.
        LicenseAdapter4KDDI other = new LicenseAdapter4KDDI(context);
        assertEquals(KDDIServices.FREE_TRIAL, state(other).getServices());
        assertEquals(String.valueOf(now + 10 * DAY), state(other).getSerialNumber());

        // Setting the service again keeps the stored dates.
        other.execute(new LicenseSnapshot(KDDIServices.FREE_TRIAL, null, null));
        assertEquals(String.valueOf(now + 10 * DAY), state(other).getSerialNumber());
    }

    @Test
    public void anExpiredFreeTrialIsNotActive() {
        long now = System.currentTimeMillis();
        LicenseAdapter4KDDI adapter = new LicenseAdapter4KDDI(context);
        adapter.execute(new LicenseSnapshot(KDDIServices.FREE_TRIAL,
                String.valueOf(now - DAY), String.valueOf(now - 31 * DAY)));
        assertFalse(adapter.isActive());
        adapter.reset();
        assertFalse(adapter.isActive());
    }

    @Test
    public void droppingTheServiceClearsTheDates() {
        long now = System.currentTimeMillis();
        LicenseAdapter4KDDI adapter = new LicenseAdapter4KDDI(context);
        adapter.execute(new LicenseSnapshot(KDDIServices.FREE_TRIAL,
                String.valueOf(now + DAY), String.valueOf(now)));
        adapter.execute(new LicenseSnapshot(KDDIServices.NONE, null, null));
        adapter.reset();
        assertEquals(KDDIServices.NONE, state(adapter).getServices());
        assertNull(state(adapter).getSerialNumber());
        assertFalse(adapter.isActive());
    }
}
