/*
 * Turns user-entered URL rules into case-insensitive regex pairs and splits URLs into host and
 * path. parseRule strips an http or https scheme, escapes regex characters, splits at the first
 * slash and compiles both halves. UrlMatcher splits incoming URLs with the same splitDomainPath.
 */
package webfilter;

import java.util.regex.Pattern;

public class UrlPatternUtils {


    /**
     * A new rule has empty patterns that match only empty text, so a rule parsed from null or
     * empty input matches only a URL whose host and path are both empty.
     */
    public static class UrlRule {
        public long packageId = 0L;
        public Pattern domainPattern = Pattern.compile("", Pattern.CASE_INSENSITIVE);
        public Pattern pathPattern = Pattern.compile("", Pattern.CASE_INSENSITIVE);

        @Override
        public String toString() {
            return "URLPattern [pk=" + packageId
                    + ", domain=" + domainPattern.pattern()
                    + ", path=" + pathPattern.pattern() + "]";
        }

    }

    private static final Pattern specialCharPattern = Pattern.compile("([+\\[\\](){}\\$.?\\^|])");

    /**
     * "*" and "\" are not escaped, and "*" is replaced only after escaping, so "a.b*" becomes
     * "a\.b.*".
     */
    static String escapeRegex(String pathPattern) {
        return specialCharPattern.matcher(pathPattern).replaceAll("\\\\$1")
          .replace("*", ".*");
    }

    /**
     * A slash at the very end is not split off: "a.com/" gives {"a.com/", ""}, "a.com/x/y" gives
     * {"a.com", "x/y"}, and "/x" gives an empty host.
     */
    public static String[] splitDomainPath( String url ) {
        int pos = url.indexOf("/");
        if ( pos != -1 && pos != url.length() - 1 ) {
            return new String[] { url.substring( 0, pos ), url.substring(pos+1) };
        }
        return new String[] { url, "" };
    }

    public static UrlRule parseRule(String url) {
        UrlRule rule = new UrlRule();
        if (url == null || url.length() == 0) {
            return rule;
        }

        //Handle the case when input is only the domain,
        //Use '*' to match all the trailing paths
        String escapedUrl = escapeRegex( stripScheme( url ) );
        String[] domain_path = splitDomainPath(escapedUrl);

        domain_path[0] = toPathPattern( domain_path[0] );
        if ( domain_path[1].length() == 0 ) {
            domain_path[1] = ".*";
        }

        rule.domainPattern = Pattern.compile(domain_path[0], Pattern.CASE_INSENSITIVE);
        // A rule with no path matches every path of its domain.
        rule.pathPattern = Pattern.compile(domain_path[1], Pattern.CASE_INSENSITIVE);

        return rule;
    }

    static String toPathPattern( String s ) {
        // remove trailing '/' or '\'
        // eg /abc/def/ -> /abc/def
        //    /abc/def\ -> /abc/def
        // end and append '/*'
        String updatedDomain = ( s.endsWith("/") || s.endsWith("\\") ) ?
            ( s.length() == 1 ? "" : s.substring( 0, s.length() - 1 ) ) : s;
        return updatedDomain + "/*";
    }


    static String stripScheme( String url ) {
        final String[] schemePrefixes = new String[] { "http://", "https://" };
        String schemePrefix = "";
        String urlLower = url.toLowerCase();
        for ( String prefix : schemePrefixes ) {
            if ( urlLower.startsWith(prefix) ) {
                schemePrefix = prefix;
                break;
            }
        }
        return url.substring( schemePrefix.length() );
    }

}
