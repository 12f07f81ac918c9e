package constraints;

import android.content.Context;

/**
 * Process-wide constraints: the application context (set by init, which the Application, the
 * boot receiver and the suite service call before they read it) and the two product levels the
 * Application sets at start. The low level 1 marks the licensed consumer product; the high level
 * 1 marks the Japanese device range (LocaleMap then answers "JA-JP").
 */
public final class GlobalConstraints {

    // Values of a block-list label whose number or name is missing.
    private static final String DEFAULT_TITLE = "Unknown";
    private static final String DEFAULT_MESSAGE = "Unknown";
    // The number a restricted (withheld) caller is stored under.
    private static final String RESTRICTED_LABEL = "-2";

    private static Context context;
    private static int lowLevel;
    private static int highLevel;

    private GlobalConstraints() {
    }

    /**
     * Keeps the application context; a later call replaces it.
     */
    public static void init(Context ctx) {
        if (ctx != null) {
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        }
    }

    public static Context getContext() {
        return context;
    }

    public static int getLowLevel() {
        return lowLevel;
    }

    public static void setLowLevel(int level) {
        lowLevel = level;
    }

    public static int getHighLevel() {
        return highLevel;
    }

    public static void setHighLevel(int level) {
        highLevel = level;
    }

    public static String getTitle() {
        return DEFAULT_TITLE;
    }

    public static String getMessage() {
        return DEFAULT_MESSAGE;
    }

    public static String getRestrictedLabel() {
        return RESTRICTED_LABEL;
    }
}
