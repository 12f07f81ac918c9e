package utils;

import android.os.Build;

/**
 * The device's maker and model names, as the system reports them.
 */
public class DeviceInfo {

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getDevice() {
        return Build.DEVICE;
    }

    public static String getModelName() {
        return Build.MODEL;
    }
}
