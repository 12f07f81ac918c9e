package app.kddi;

import java.util.HashSet;
import java.util.Set;

public class RetryPolicy {

    /**
     * These are public mutable sets shared by every BaseApiJob as its retry status codes.
     */
    public static Set<Integer> retryStatusCodes = new HashSet<>();
    static {
        retryStatusCodes.add(429); // Too Many Requests
        retryStatusCodes.add(500); // Internal Server Error
        retryStatusCodes.add(503); // Service Unavailable
        retryStatusCodes.add(502); // Bad Gateway
        retryStatusCodes.add(504); // Gateway Time-out
    }

    public static Set<Integer> errorCodes = new HashSet<>();
    static {
        errorCodes.add(2000); // Existing license record found
    }
}
