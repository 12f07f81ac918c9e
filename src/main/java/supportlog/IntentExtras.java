package supportlog;

/**
 * Extra names of the support-log broadcasts and of BackendService's start intent. The collect
 * code ("General", "AuthError", "SimLock") travels under one key: the receiver reads it as the
 * source, the service as the tCode, and the screens put it as the tag or report type.
 */
public final class IntentExtras {

    public static final String EXTRA_TCODE = "tCode";
    public static final String EXTRA_SOURCE = EXTRA_TCODE;
    public static final String SOURCE = EXTRA_TCODE;
    public static final String LOG_COLLECT_TAG = EXTRA_TCODE;
    public static final String EXTRA_REPORT_TYPE = EXTRA_TCODE;

    /** Optional name given to the collected log; it takes precedence over the code. */
    public static final String EXTRA_FILE_NAME = "fName";

    private IntentExtras() {
    }
}
