/*
 * Creates a fresh Feature by reflection from a type name; the registry holds only All, mapped to
 * DeviceInfoFeature.
 */
package diagnostics;

import java.util.HashMap;
import java.util.Map;

import feature.Feature;

public class FeatureFactory {
    private static String LOCK = "lock";
    private static Map<String, Class<?>> featureRegistry = new HashMap();

    static {
        featureRegistry.put("All", DeviceInfoFeature.class);
    }

    /**
     * Returns null for an unregistered type or when the no-argument construction fails; lookup and
     * construction both run while holding LOCK.
     */
    public static Feature createFeature(String type) {
        synchronized (LOCK) {
            Class<?> featureClass = (Class<?>) featureRegistry.get(type);
            if (featureClass == null) {
                return null;
            }
            try {
                Feature feature = (Feature) featureClass.newInstance();
                return feature;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
