/*
 * Tests URLs against the per-type rule lists held by UrlRuleStore. matchesType rejects empty input
 * and fetches the list for a type. matchesAnyRule then splits the URL into host and path and
 * returns true at the first rule whose domain and path patterns both match in full.
 */
package webfilter;

import webfilter.UrlPatternUtils.UrlRule;

import com.pelsavio.tmmssuite.core.sys.Log;

import java.util.List;
import java.util.regex.Matcher;

public class UrlMatcher {

    private static UrlMatcher instance;
    private UrlRuleStore ruleStore = UrlRuleStore.getInstance();

    private UrlMatcher() {
    }

    public static synchronized UrlMatcher getInstance() {
        if ( instance == null ) {
            instance = new UrlMatcher();
        }
        return instance;
    }

    boolean matchesAnyRule( String url, List< UrlRule > rules ) {
        String[] domain_path = UrlPatternUtils.splitDomainPath(url);
        for ( UrlRule pattern : rules ) {
            boolean isMatch = pattern.domainPattern.matcher(domain_path[0]).matches();
            if ( !isMatch &&
                    // retry with a "www." prefix when neither the host nor the pattern has one
                    !domain_path[0].startsWith("www.") &&
                    !pattern.domainPattern.pattern().matches("www\\\\\\.[*./\\\\]+")
            ) {
                String trivialDomain = "www." + domain_path[0];
                Matcher trivialMatcher = pattern.domainPattern.matcher(trivialDomain);
                Log.debug("Make match with trivial domain " + trivialDomain);
                isMatch = trivialMatcher.matches();
            }
            if ( isMatch &&
                 pattern.pathPattern.matcher(domain_path[1]).matches() ) {
                Log.debug("match for pattern " + pattern);
                return true;
            }
        }
        return false;
    }

    /**
     * nType must be 0 to 3, the types UrlRuleStore keeps; other values throw from its list lookup.
     */
    public synchronized boolean matchesType( int nType, String url ) {
        if ( url == null || url.length() == 0 ) {
            return false;
        }
        Log.debug("Check by type " + nType);
        return matchesAnyRule(url, ruleStore.getRules(nType));
    }

}
