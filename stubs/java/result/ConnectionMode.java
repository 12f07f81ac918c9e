/*
 * Stand-in for the au ID sign-in SDK's result.ConnectionMode: the outcomes the tree's login
 * classes test for. 0 is success; 53 a connection failure, 54 a cancel, 56 no refresh token, as
 * LolaManager reads them.
 */
package result;

public final class ConnectionMode {
    public static final OidcCheckResult OK = new OidcCheckResult(0, "OK");
    public static final OidcCheckResult SUCCESS = new OidcCheckResult(0, "SUCCESS");
    public static final OidcCheckResult NO_ERROR = new OidcCheckResult(0, "NO_ERROR");
    public static final OidcCheckResult ALREADY_STARTED = new OidcCheckResult(2, "ALREADY_STARTED");
    public static final OidcCheckResult PARAM_ERROR = new OidcCheckResult(3, "PARAM_ERROR");
    public static final OidcCheckResult NOT_INITIALIZED = new OidcCheckResult(1000, "NOT_INITIALIZED");
    public static final OidcCheckResult CANCELED = new OidcCheckResult(54, "CANCELED");
    public static final OidcCheckResult NO_REFRESH_TOKEN = new OidcCheckResult(56, "NO_REFRESH_TOKEN");
    public static final OidcCheckResult VERIFIER_ERROR = new OidcCheckResult(57, "VERIFIER_ERROR");
    public static final OidcCheckResult INTERNAL_ERROR = new OidcCheckResult(99, "INTERNAL_ERROR");

    private ConnectionMode() {
    }
}
