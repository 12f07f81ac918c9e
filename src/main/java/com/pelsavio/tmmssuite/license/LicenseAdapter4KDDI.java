package com.pelsavio.tmmssuite.license;

import android.content.Context;

import com.pelsavio.tmmssuite.featurecontrol.FeatureController;
import com.pelsavio.tmmssuite.service.LicensePreferences;

import java.util.EnumMap;
import java.util.Map;

/**
 * The licence adapter that LicenseManager drives. The state lives on the device, in
 * LicensePreferences: the KDDI service that grants the licence and the snapshot's serial number
 * and activation key. Executing a {@link LicenseSnapshot} stores it; getState returns the stored
 * one.
 */
public class LicenseAdapter4KDDI implements LicenseAdapter {

    /**
     * The KDDI services a licence can come from. NONE means no licence.
     */
    public enum KDDIServices {
        NONE,
        SMART_PASS,
        SECURITY_PACK,
        FREE_TRIAL
    }

    private final LicensePreferences preferences;

    /**
     * The last snapshot stored or read; null until the first read and after reset.
     */
    private LicenseSnapshot snapshot = null;

    public LicenseAdapter4KDDI(Context context) {
        preferences = LicensePreferences.getInstance(context.getApplicationContext() != null
                ? context.getApplicationContext() : context);
    }

    /**
     * Stores each LicenseSnapshot among the arguments. A snapshot for NONE clears the serial and
     * the key; for another service a null serial or key keeps the one stored.
     *
     * @return the snapshot now in force, or null when no argument is a snapshot.
     */
    @Override
    public synchronized Object execute(Object... args) {
        LicenseSnapshot result = null;
        if (args == null) {
            return null;
        }
        for (Object arg : args) {
            if (!(arg instanceof LicenseSnapshot)) {
                continue;
            }
            LicenseSnapshot next = (LicenseSnapshot) arg;
            String serial = next.getSerialNumber();
            String key = next.getActivationKey();
            if (next.getServices() != KDDIServices.NONE) {
                LicenseSnapshot current = (LicenseSnapshot) getState();
                if (serial == null) {
                    serial = current.getSerialNumber();
                }
                if (key == null) {
                    key = current.getActivationKey();
                }
            }
            preferences.setAuthorizedKddiService(next.getServices());
            preferences.setLicenseValues(serial, key);
            snapshot = new LicenseSnapshot(next.getServices(), serial, key);
            result = snapshot;
        }
        return result;
    }

    /**
     * @return the LicenseSnapshot stored on the device.
     */
    @Override
    public synchronized Object getState(Object... args) {
        if (snapshot == null) {
            KDDIServices services;
            try {
                services = preferences.getAuthorizedKddiService();
            } catch (IllegalArgumentException e) {
                services = KDDIServices.NONE;
            }
            snapshot = new LicenseSnapshot(services, preferences.getLicenseSerial(),
                    preferences.getLicenseActivationKey());
        }
        return snapshot;
    }

    /**
     * Drops the snapshot held in memory, so the next read takes the device's state again.
     */
    @Override
    public synchronized void reset() {
        snapshot = null;
    }

    /**
     * SMART_PASS and SECURITY_PACK grant a license while they are the stored service; FREE_TRIAL
     * only until its expiry date (the serial number); NONE never.
     */
    private boolean isLicensed() {
        LicenseSnapshot state = (LicenseSnapshot) getState();
        switch (state.getServices()) {
            case SMART_PASS:
            case SECURITY_PACK:
                return true;
            case FREE_TRIAL:
                return !LicenseUtil.isExpired(state.getSerialNumber());
            default:
                return false;
        }
    }

    /**
     * The license restriction is active when no service grants a license.
     */
    @Override
    public synchronized boolean isActive() {
        return !isLicensed();
    }

    /**
     * Every feature is enabled while a service grants the license and disabled otherwise.
     */
    @Override
    public synchronized Map<FeatureController.Feature, FeatureController.FeatureStatus> getFeatureStatuses() {
        FeatureController.FeatureStatus status = isLicensed()
                ? FeatureController.FeatureStatus.ENABLE : FeatureController.FeatureStatus.DISABLE;
        Map<FeatureController.Feature, FeatureController.FeatureStatus> map = new EnumMap<>(FeatureController.Feature.class);
        for (FeatureController.Feature feature : FeatureController.Feature.values()) {
            map.put(feature, status);
        }
        return map;
    }
}
