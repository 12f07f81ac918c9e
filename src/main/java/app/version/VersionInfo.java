/*
 * Reports a fixed application version string.
 */
package app.version;

public class VersionInfo {

    public static String getVersion() {
        return "3.7.0.2014";
    }
}
