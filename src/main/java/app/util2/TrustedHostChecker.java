/*
 * Decides whether a URL's host is one of a fixed list of domains or a subdomain of one. Null,
 * empty or unparsable URLs, and URLs without a host, are rejected.
 */
package app.util2;

import androidx.annotation.Nullable;

import java.net.URI;

public class TrustedHostChecker {
    private final static String[] TRUSTED_DOMAINS = {
        /* App domains */
        "qa-host.example",
        /* Vendor domains */
        "vendor-regional.example",
        "vendor.example",
        "vendor-alt.example",
        "vendor-cdn.example",
        /* External domains */
        "carrier-portal.example",
        "carrier.example"
    };

    private final String[] trustedDomains = TRUSTED_DOMAINS;

    public boolean isTrustedUrl(@Nullable String url) {
        if (url == null || url.isEmpty() || trustedDomains == null || trustedDomains.length == 0) {
            return false;
        }
        try {
            // URI.create throws IllegalArgumentException on malformed input, which is caught below
            // and leads to false.
            URI uri = URI.create(url);
            String host = uri.getHost();
            for (String domain: trustedDomains) {
                // The dot prefix lets sub.vendor.example match while rejecting evilvendor.example.
                // The comparison is case-sensitive, so a host with uppercase letters does not
                // match.
                if (host != null && (host.equals(domain) || host.endsWith("." + domain))) {
                    return true;
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }
}
