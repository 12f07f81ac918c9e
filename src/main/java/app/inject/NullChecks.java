package app.inject;

/**
 * Argument checks of the providers.
 */
public final class NullChecks {

    private NullChecks() {}

    /**
     * Returns the reference, or throws NullPointerException when it is null.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
