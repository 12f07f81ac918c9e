package eula;

/**
 * How a new user is shown the licence agreement: 0 = the agreement dialog on the landing page,
 * 1 = the welcome screen and the notice screens after it. This product uses the welcome screen.
 */
public final class EulaFlow {

    public static final int MODE_WELCOME = 1;

    private EulaFlow() {
    }

    public static int getMode() {
        return MODE_WELCOME;
    }
}
