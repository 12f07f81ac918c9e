package app.urlcheck;

/**
 * How the rating service is reached, kept by the dispatcher under WtpPrefKeys.serverUrlKey: until
 * one is registered, UrlChecker lets every URL through. The query URL is held encrypted and
 * decrypted with StringEncryptor when used.
 */
public class ServiceHandle {
    private final String upEnabled;
    private final String encryptedPuUrl;

    public ServiceHandle(String upEnabled, String encryptedPuUrl) {
        this.upEnabled = upEnabled;
        this.encryptedPuUrl = encryptedPuUrl;
    }

    /**
     * "true" or "false": whether the query asks the service for its update URL as well.
     */
    public String getUpEnabled() {
        return upEnabled;
    }

    public String getEncryptedPuUrl() {
        return encryptedPuUrl;
    }
}
