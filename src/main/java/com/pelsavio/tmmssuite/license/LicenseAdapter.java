package com.pelsavio.tmmssuite.license;

import com.pelsavio.tmmssuite.featurecontrol.FeatureController;

import java.util.Map;

/**
 * {@link LicenseAdapter} provides methods to interact with
 * the underlying license state.
 */

public interface LicenseAdapter {

    /**
     * Executes an action on the adapter.
     *
     * @param args for executing the action.
     * @return a result that depends on the action.
     */
    Object execute(Object... args);

    /**
     * Return the latest snapshot of the license
     *
     * @param args for executing the action.
     * @return The latest snapshot of the license
     */
    Object getState(Object... args);

    /**
     * LicenseManager.resetAdapter forwards here on the single adapter it keeps, so a reset affects
     * every later lookup made through LicenseManager.
     */
    void reset();

    /**
     * @return true if the license restriction is active: no service grants a license, or the
     * license has expired. Every caller of LicenseManager.isLicenseActive reads it so.
     */
    boolean isActive();

    /**
     *  Returns the mapping from feature to feature status according to adapter
     */
    Map<FeatureController.Feature, FeatureController.FeatureStatus> getFeatureStatuses();
}
