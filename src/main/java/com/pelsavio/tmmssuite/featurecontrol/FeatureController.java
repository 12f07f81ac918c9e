package com.pelsavio.tmmssuite.featurecontrol;

import android.content.Context;

import com.pelsavio.tmmssuite.license.LicenseManager;

import java.util.Locale;

import resources.ResourceIds;

/**
 * A class to determine if a feature is enabled or visible.
 *
 */
public class FeatureController {
	
	/**
	 * Features checked by isFeatureEnabled and isFeatureVisible; only the first four have a
	 * visibility resource.
	 */
	public enum Feature {
		THREAT_SCAN, PRIVACY_SCAN, SURF_SECURITY, PAY_GUARD, 
		DEVICE_ADMIN, PMAC_UPGRADE, PCLOCAL_PASSWD;
	}
	
    /**
     * Only SHOW counts as visible and only ENABLE counts as enabled, so HIDE and DISABLE both read
     * as false.
     */
    public enum FeatureStatus {
        HIDE, 
        SHOW, 
        DISABLE,
        ENABLE;
        
        /**
         * Short hand to check if this feature enabled.
         */
        public boolean isEnabled() {
            return this.equals(ENABLE);
        }
        
        /**
         * Short hand to check if this feature shown.
         */
        public boolean isShown() {
            return this.equals(SHOW);
        }
    };
    
	/**
	 * To check if the feature is enabled.
	 * 
	 * @param context Context object to read config / status.
	 * @param feature The feature to be checked.
	 * @return true if the feature is enabled; otherwise false.
	 */
	public static boolean isFeatureEnabled(Context context, Feature feature) {
		// With no context nothing can be read, so every feature is treated as enabled.
		if (context == null) {
			return true;
		}
		
		if (isFeatureVisible(context, feature)) {
			// A visible feature is enabled only if its license status allows it
			return LicenseManager.getFeatureStatus(feature, context).isEnabled();
		}
		
		// A hidden feature is always reported disabled, whatever its license status.
		return false;
	}
	
	/**
	 * To check if the feature is visible.
	 * 
	 * @param context Context object to read config / status.
	 * @param feature The feature to be checked.
	 * @return true if the feature is visible; otherwise false.
	 */
	public static boolean isFeatureVisible(Context context, Feature feature) {
	    // With no context, every feature is treated as visible.
	    if (context == null) {
	        return true;
	    }
		
		int featureRes;
		switch (feature) {
		case THREAT_SCAN:
	        featureRes = ResourceIds.featureThreatScan;
		    break;
		case PRIVACY_SCAN:
            featureRes = ResourceIds.featurePrivacyScan;
            break;
		case SURF_SECURITY:
		    featureRes = ResourceIds.featureSurfSecurity;
		    break;
		case PAY_GUARD:
            featureRes = ResourceIds.featureEvriVo;
            break;
		// These features have no visibility resource and are always visible.
		case DEVICE_ADMIN:
		case PMAC_UPGRADE:
		case PCLOCAL_PASSWD:
		    return true;
		default:
		    return false;
		}
		
		FeatureStatus.HIDE.toString();
		// The configured string resource names the FeatureStatus of this feature
	    FeatureStatus fs = FeatureStatus.valueOf(context.getResources().getString(featureRes).toUpperCase(Locale.ENGLISH));
        // The resource text must be a constant name in any case, such as "show"; any other text
        // makes valueOf throw IllegalArgumentException.
        return fs.isShown();
	}
}
