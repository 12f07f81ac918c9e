package app.util2;

/**
 * Build switches of this build: the release build of the "onebinary" flavor (package
 * com.pelsavio.tmmssuite.oemkddi.jp, no ".beta"/".debug" suffix), so every debug and beta
 * feature is off.
 */
public final class DebugFlags {

    private static final boolean DEBUG = false;
    private static final boolean BETA = false;
    private static final String BUILD_FLAVOR = "onebinary";

    private DebugFlags() {
    }

    public static boolean isDebug() {
        return DEBUG;
    }

    public static boolean isDebugBuild() {
        return DEBUG;
    }

    public static boolean isBeta() {
        return BETA;
    }

    /** Debug and beta builds turn on the test switches (fake servers, throttles, simulators). */
    public static boolean isEnabled() {
        return DEBUG || BETA;
    }

    public static boolean isDebugEnabled() {
        return isEnabled();
    }

    /** Debug builds can force the What's New screen on every start; this build never does. */
    public static boolean isWhatsNewForced() {
        return false;
    }

    public static String getBuildFlavor() {
        return BUILD_FLAVOR;
    }
}
