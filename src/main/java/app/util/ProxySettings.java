package app.util;

/**
 * The HTTP proxy the device uses, as the platform publishes it in the http.proxy* system
 * properties. Every value is null when no proxy is set.
 */
public class ProxySettings {

    private static String read(String name) {
        String value = System.getProperty(name);
        return (value == null || value.trim().isEmpty()) ? null : value.trim();
    }

    public static String getHost() {
        return read("http.proxyHost");
    }

    /**
     * The port as text; null when no host is set, since a port alone names no proxy.
     */
    public static String getPort() {
        if (getHost() == null) {
            return null;
        }
        String port = read("http.proxyPort");
        return port == null ? "80" : port;
    }

    public static String getUsername() {
        return read("http.proxyUser");
    }

    public static String getPassword() {
        return read("http.proxyPassword");
    }

    public static String getProxyHost() {
        return getHost();
    }

    public static String getProxyPort() {
        return getPort();
    }
}
