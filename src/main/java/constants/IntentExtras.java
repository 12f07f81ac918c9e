package constants;

/**
 * The support-log extra names under the name the login support screen imports; the one list is
 * supportlog.IntentExtras.
 */
public final class IntentExtras {

    public static final String SOURCE = supportlog.IntentExtras.SOURCE;

    private IntentExtras() {
    }
}
