/*
 * Static settings for device and service choices: fixed feature flags, a service name taken from
 * app resources, and constant job ids and package names. Both resource strings are read once when
 * the class loads, so the global context must already be set before first use.
 */
package com.pelsavio.tmmssuite.service;

import android.os.Build;

import constraints.GlobalConstraints;
import resources.ResourceIds;

public class ServiceConfig {
    
    private static final String primaryServiceName = GlobalConstraints.getContext().getString(ResourceIds.primaryServiceName);
    private static final String alternateServiceName = GlobalConstraints.getContext().getString(ResourceIds.alternateServiceName);
    
    /* models that are always excluded */
    private static final String[] blockedModels = {"SHX11", "SHX12", "HTX21"};

    public static boolean isEnabledByDefault() {
        return true;
    }
    
    public static boolean isAlternateServiceEnabled() {
        return false;
    }
    
    /**
     * Listed models are never legacy, matched against either Build.MODEL or Build.DEVICE. Any
     * other device is legacy below API 26 (O). For example, an unlisted device on API 25 gives
     * true, while SHX11 on API 25 gives false.
     */
    public static boolean isLegacyDevice() {
        for (String model : blockedModels) {
            if (model.equals(Build.MODEL) || model.equals(Build.DEVICE)) {
                return false;
            }
        }
        
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }
    
    /**
     * isAlternateServiceEnabled is fixed to false, so this always returns the primary name.
     */
    public static String getServiceName() {
        return isAlternateServiceEnabled() ? alternateServiceName : primaryServiceName;
    }

    public static String getRegisterMarketJobId() {
        return "register_au_market_job_id";
    }

    public static String getGenOmegaTokenJobId() {
        return "gen_omega_api_access_token_job_id";
    }

    public static String getKddiPackageName() {
        return "com.pelsavio.tmmssuite.oemkddi.jp";
    }

    public static String getKddiMvnoPackageName() {
        return "com.pelsavio.tmmssuite.oemkddi.jp.mvno";
    }

    /**
     * The launcher takes the INSTALL_SHORTCUT broadcast only on the legacy devices.
     */
    public static boolean isShortcutSupported() {
        // Support follows isLegacyDevice directly, so listed models and API 26+ devices report
        // false.
        return isLegacyDevice();
    }

    public static String getKddiRegTrialJobId() {
        return "kddi_reg_trial_seat_reg_job_id";
    }

    public static String getKddiRegTrialSeatJobId() {
        return "kddi_reg_trial_seat_reg_job_id";
    }

}
