package app.level;

/**
 * The device range the product serves. This build is the au (KDDI) product for Japanese devices,
 * whose range is level 1 (GlobalConstraints' high level; LocaleMap then uses "JA-JP").
 */
public final class DeviceLevel {

    private static final int JAPAN = 1;

    private DeviceLevel() {
    }

    public static int getMaxLevel() {
        return JAPAN;
    }
}
