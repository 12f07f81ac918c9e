/*
 * Decides whether a URL should be blocked, through one shared instance. checkUrl first applies the
 * exception and deny lists from UrlMatcher, then the temp white list of UrlCache, then either a
 * cached rating or a remote rating from WtpRemoteChecker. For rated URLs, FilterDecider makes the
 * final block decision. parseUrl splits a URL into the cache key, port, explicit-port flag and
 * scheme-less form that checkUrl takes as arguments.
 */
package app.urlcheck;

import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.core.sys.Log;
import com.pelsavio.tmmssuite.encrypt.StringEncryptor;

import app.match.ConfigKeys;
import app.parentalcontrol.ParentalControlPrefs;
import app.zenlenor.WtpPrefKeys;
import webfilter.FilterDecider;
import webfilter.UrlMatcher;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlChecker {
    
    private static UrlChecker instance;
    
    protected UrlCache  cache   = null;
    protected FilterDecider scanner = null;
    
    protected UrlMatcher ruleSet = UrlMatcher.getInstance();
    private ParentalControlPrefs settings = ParentalControlPrefs.getInstance();
    
     
    /**
     * Creating UrlCache here loads the stored cache from the database when the singleton is first
     * requested.
     */
    private UrlChecker()
    {
        cache   = new UrlCache();
        scanner = new FilterDecider();
    }
    
    /**
     * Synchronized so that concurrent first calls create only one instance and one cache.
     */
    public static synchronized UrlChecker getInstance() 
    {
        if (instance == null) {
            instance = new UrlChecker();
        }

        return instance;
    }
     
    
    // list types: 0 WRS exception, 1 PC exception, 2 WRS deny list, 3 PC deny list
    private boolean applyExceptionLists(String matchUrl, CheckResult result, String matchUrlAlt) {
        
        // Returns true only when both a PC and a WRS exception match, which tells checkUrl to let
        // the URL through. Otherwise it returns false but may mark result as blocked: blockedType
        // 3 for the PC deny list, or 2 for the WRS deny list. Each deny list is checked only when
        // result is enabled, the matching setting is on and that side has no exception. PC deny is
        // checked first and ends the method, so type 3 wins when both lists match.
        if (result == null || matchUrl == null || matchUrl.length() == 0)
            return false;
    	
        // Each list is tried with both the main and the alternate form of the URL; one match is
        // enough.
        if ( ruleSet.matchesType(1, matchUrl) 			|| ruleSet.matchesType(1, matchUrlAlt)) {
           result.pcException = true;            
           Log.debug("PC exception: " + matchUrl);
        }
        
        if ( ruleSet.matchesType(0, matchUrl)  			|| ruleSet.matchesType(0, matchUrlAlt)) {
           result.wrsException = true;
           Log.debug("WRS exception: " +  matchUrl);               
        } 
        if (result.pcException && result.wrsException) {
            return true;
        }
        
        
        if (result.enabled) {
            if (settings.getBoolean(ParentalControlPrefs.pcStatus) && !result.pcException) {           
                if ( ruleSet.matchesType(3, matchUrl) || ruleSet.matchesType(3, matchUrlAlt)) {                                           
                   result.blockedFlag = true;
                   result.blockedType = 3; 
                   Log.debug("PC denylist: "+ matchUrl);                      
                   return false;
                } 
            }  
            if(settings.getBoolean(ParentalControlPrefs.wrsStatus) && !result.wrsException) { 
                if ( ruleSet.matchesType(2, matchUrl) || ruleSet.matchesType(2, matchUrlAlt))     //deny List of WRS
                {
                   result.blockedFlag = true;
                   result.blockedType = 2;             
                }                           
            }        	
        }
        
        return false;
    }
    

    public static String[] parseUrl(String url) {
        String[] values = new String[4];
        
        String lastPathOfUrl = url;
        try {
            URL u = new URL(url);
            String lowerUrl = url.toLowerCase();
            if (lowerUrl.startsWith("http://")) {
                lastPathOfUrl = url.substring(7);
            } else if (lowerUrl.startsWith("https://")) {
                lastPathOfUrl = url.substring(8);
            }
            
            int port = u.getPort();
            if (port == -1) {

                // The fallback to 443 or 80 applies only when the scheme has no default port of
                // its own.
                port = u.getDefaultPort();
                if (port == -1) {
                    if (lowerUrl.startsWith("https://"))
                        port = 443;
                    else
                        port = 80;
                }
                values[2] = "false";
                if (lowerUrl.startsWith("http://")) {
                    url = url.substring(7);
                } else if (lowerUrl.startsWith("https://")) {
                    url = url.substring(8);
                }

            } else {

                url = u.getHost() + u.getPath();
                values[2] = "true";

            }

            values[0] = url;
            values[1] = String.valueOf(port);

        } catch (MalformedURLException e) {
            e.printStackTrace();

        }

        values[3] = lastPathOfUrl;
        return values;
        
    }
   
    private boolean isBetaBuild() {
        return BaseApplication.getInstance().getPackageName().contains("beta");
    }

    /**
     * Returns true when the URL should be blocked. Order of checks: both exceptions let the URL
     * through; a PC and then a WRS deny-list hit blocks it without any rating; the temp white list
     * lets it through; then comes a cached rating if caching is on and the key is found, or else a
     * remote query if the block checker is on. Deny lists therefore win over the temp white list.
     */
    public boolean checkUrl(String cacheUrl, String port, String isPortWithDomain, CheckResult result , String matchUrl, String matchUrlAlt , boolean isUrlCacherEnabled, boolean isBlockCheckerEnabled) {
       
    	
        // Any missing required argument lets the URL through.
        if ((cacheUrl == null) || (cacheUrl.length() <= 0) || (port == null) || (isPortWithDomain == null) || (result == null) || (matchUrl==null)) {
            Log.info("In checkUrl, parameter error");
            return false;
        }
       
        Log.debug("In checkUrl, url=" + cacheUrl+", port="+ port);     
        
        if (applyExceptionLists(matchUrl, result, matchUrlAlt)) {
            Log.info("In checkUrl, Both exception list contains the Url");
            return false;
        }
        
        if (result.blockedFlag && (result.blockedType == 3))
        {
            Log.debug(matchUrl + "in deny list of PC");
            return true;
        }

        if (result.blockedFlag && (result.blockedType == 2))
        {
            Log.debug(matchUrl + "in deny list of WRS");
            return true;
        }               
        
        if (cache.isTempWhite(cacheUrl)) {
            Log.error("In temp white list");
            return false;
        }
        
        // With caching off the cache is never read, but a successful remote rating is still
        // written to it below.
        if(!isUrlCacherEnabled || !cache.getCachedResult(cacheUrl, port, isPortWithDomain, result)) { 
            if (isBlockCheckerEnabled) {
                ServiceHandle wc = BaseApplication.getInstance().getDispatcher().getData(WtpPrefKeys.serverUrlKey);
                // Without server settings the URL is not blocked; the message only tells an
                // unrecoverable error apart from a not-yet-initialized state.
                if (wc == null) {
                    String msg = BaseApplication.getInstance().getDispatcher().getData(ConfigKeys.unrecoverableError) ? "Unrecoverable error is happening, don't go further" : "WTP has not been initialized yet, don't go further";
                    Log.info(msg);
                    return false;
                } else if (!WtpRemoteChecker.queryUrl(cacheUrl, port, result, wc.getUpEnabled(), StringEncryptor.decrypt(wc.getEncryptedPuUrl()))) {
                    // A failed remote rating lets the URL through and is not cached.
                    Log.info("In m_blockChecker, result is not blocked");
                    return false;
                }
                // Stored whether or not the URL ends up blocked, so the next check of the same key
                // reuses this rating; the return value is ignored.
                cache.addUrl(cacheUrl, port, isPortWithDomain, result);
                
                // FilterDecider judges the rating fields that queryUrl has just filled in result.
                if (!scanner.shouldIntercept(result)) {
                    if (isBetaBuild()) {
                        Log.debug("Non block case: " + "in m_blockChecker, nResType = " + result.resultType + " nResScore = " + result.score + " nResRisk = " + result.risk);
                    }
                    
                    Log.info("In m_blockChecker, result is not blocked");
                    return false;
                } else {
                    Log.debug("in m_blockChecker, nBlockedType = " + result.blockedType + " nResType = " + result.resultType + " nResScore = " + result.score + " nResRisk = " + result.risk);
                    return true;
                }
            } else {
                Log.info("In m_blockChecker, result is not blocked");
                return false;
            }    
        } else {
                // Cache hit: copyResult has filled the rating fields and set cacheHit.
                if (!scanner.shouldIntercept(result)) {
                    if (isBetaBuild()) {
                        Log.debug("Non block case: " + "in m_urlCacher, nResType = " + result.resultType + " nResScore = " + result.score + " nResRisk = " + result.risk);
                    }
                    Log.info("In m_urlCacher, result is not blocked");
                    return false;
                } else {
                    Log.debug("in m_urlCacher, nBlockedType = " + result.blockedType + " nResType = " + result.resultType + " nResScore = " + result.score + " nResRisk = " + result.risk);
                    return true;
                }
        }
    }
   
    /**
     * Returns the same UrlCache instance that checkUrl uses.
     */
    public synchronized UrlCache getCache()
    {
        return cache;
    }
}
