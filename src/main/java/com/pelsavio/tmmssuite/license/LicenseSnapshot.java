package com.pelsavio.tmmssuite.license;

import com.pelsavio.tmmssuite.license.LicenseAdapter4KDDI.KDDIServices;

/**
 * One state of the licence: the service that grants it, the serial number (for a free trial the
 * expiry date, in epoch milliseconds) and the activation key (for a free trial the activation
 * date, in epoch milliseconds). Executing a snapshot on the adapter stores it.
 */
public class LicenseSnapshot {
    private final KDDIServices services;
    private final String serialNumber;
    private final String activationKey;

    public LicenseSnapshot(KDDIServices services, String serialNumber, String activationKey) {
        this.services = services == null ? KDDIServices.NONE : services;
        this.serialNumber = serialNumber;
        this.activationKey = activationKey;
    }

    public KDDIServices getServices() {
        return services;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getActivationKey() {
        return activationKey;
    }

    @Override
    public String toString() {
        return "LicenseSnapshot{" + services + ", serial=" + serialNumber + ", key=" + activationKey + "}";
    }
}
