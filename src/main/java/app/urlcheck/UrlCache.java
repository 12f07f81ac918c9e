/*
 * Caches URL rating results in memory and in a database table, and keeps two short-lived allow
 * lists. The constructor loads stored rows through ItemStore into an insertion-ordered map capped
 * at maxSize. addUrl writes each new result to both the table and the map, evicting the oldest
 * entry when full, and getCachedResult copies a stored result into the caller's object. A URL goes
 * on the continue-browsing list first and can then be moved by moveToTempWhite onto the temp white
 * list; both lists store several spellings of the URL with an expiry time that is checked on
 * lookup.
 */
package app.urlcheck;

import android.content.Context;
import android.database.Cursor;

import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.core.sys.Log;
import com.pelsavio.tmmssuite.wtp.provider.WtpProvider;

import app.wtp.store.ItemStore;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class UrlCache {

    protected int maxSize = 100; // cached 100 urls

    /**
     * Insertion order matters: evictOldest treats the first key as the oldest, and addUrl removes
     * and re-puts an existing key, so a refreshed entry moves to the end.
     */
    protected LinkedHashMap<String, CheckResult> entries = null;

    // entries of the temp white list and the continue browsing list expire after this interval
    private static final long TIME_INTERVAL_REMOVED_FROM_TEMP_WHITE_LIST_AFTER_READ    = 30 * 60 * 1000; // 30 mins
    
    /**
     * Used only while loadFromDatabase walks the stored rows, and closed at the end of that
     * method.
     */
    private Cursor cursor = null;

    /**
     * Both maps hold URL spelling to absolute expiry time in milliseconds, as set by
     * putUrlVariants.
     */
    private HashMap<String, Long> tempWhiteList = null;
    private HashMap<String, Long> continueBrowsingList = null;
    
    public UrlCache() {
        entries = new LinkedHashMap<String, CheckResult>(maxSize);
        
        tempWhiteList = new HashMap<String, Long>();
        continueBrowsingList = new HashMap<String, Long>();
        // Loading here fills the cache before first use; if the application context is null the
        // cache starts empty.
        loadFromDatabase();
    }

    public synchronized boolean addContinueBrowsing(String url) {
        Log.info("add url into continue browsing allow list:" + url);
        return putUrlVariants(continueBrowsingList, url);
    }
    
    /**
     * Promotes a URL only if some spelling of it is still live on the continue-browsing list, then
     * stores all its spellings on the temp white list with a fresh expiry.
     */
    public synchronized boolean moveToTempWhite(String url) {
        boolean bOK = false;
        if (isContinueBrowsing(url)) {
             Log.info("add url into temp white list:" + url);
             bOK = putUrlVariants(tempWhiteList, url);
             if (bOK && continueBrowsingList.containsKey(url)) {
                 Log.info("remove url from continue browsing allow list:" + url);
                 // Only the key exactly as passed is removed; the other stored spellings stay
                 // until they expire or are looked up after expiry.
                 continueBrowsingList.remove(url);
             }
        } else {
             Log.error("url not in continue browsing allow list:" + url);
             bOK = false;
        }
        return bOK;
    }
    
  
    /**
     * Goes through isUrlValid, so a match on an expired entry removes that entry and returns
     * false.
     */
    public synchronized boolean isContinueBrowsing(String url) {
         Log.error("check url in continue browsing allow list:" + url);
         return isUrlValid(continueBrowsingList, url);
    }
    
    public synchronized boolean isTempWhite(String url) {
        Log.error("check url in temp white list:" + url);
        return isUrlValid(tempWhiteList, url);
    }
    
    private boolean putUrlVariants(HashMap<String, Long> list, String url)
    {
        if((url==null)||(url.trim().isEmpty()))
        {
            return false;
        }
        
        // This normalization must match isUrlValid, which applies the same two steps before its
        // exact-key lookup.
        url = stripAmp(trimSlashes(url));
        
        boolean bOK = true;
        long entrExpiryTime = System.currentTimeMillis() + TIME_INTERVAL_REMOVED_FROM_TEMP_WHITE_LIST_AFTER_READ;
        String urlWithoutHead = url;
        
        if (url.startsWith("https://")) {
            urlWithoutHead = url.substring(8);
        } else if (url.startsWith("http://")) {
            urlWithoutHead = url.substring(7);
        } else if (url.startsWith("www.")) {
            urlWithoutHead = url.substring(4);
        } 
        
        if (urlWithoutHead.startsWith("www.")) {
            urlWithoutHead = urlWithoutHead.substring(4);
        }
        Log.error("basic url is = " + urlWithoutHead);
        
        list.put("http://" + urlWithoutHead, entrExpiryTime);
        list.put("https://" + urlWithoutHead, entrExpiryTime);
        list.put("http://www." + urlWithoutHead, entrExpiryTime);
        list.put("https://www." + urlWithoutHead, entrExpiryTime);
        list.put("www." + urlWithoutHead, entrExpiryTime);
        // Also keeps the trimmed input as given, in case it is not one of the five built forms.
        list.put(url, entrExpiryTime);
        
        if (!list.containsKey(urlWithoutHead)) {
            list.put(urlWithoutHead, entrExpiryTime);
        }
        
        return bOK;
    }
    
    /**
     * Returns true only for an exact key match whose expiry is still in the future; an expired
     * entry found here is deleted during the lookup.
     */
    private boolean isUrlValid(HashMap<String, Long> list, String url) 
    {
        boolean bOK = false;
        if((url==null)||(url.trim().isEmpty()))
        {
            return false;
        }
        url = stripAmp(trimSlashes(url));
        if (list.containsKey(url)) 
        {
            long lEntrExpiryTime = list.get(url);
            long lCurrentTime =  System.currentTimeMillis();
            if (lEntrExpiryTime > lCurrentTime)
            {
                bOK = true;
            }
            else
            {
                list.remove(url); //remove expired entries   
            }
        }
        return bOK;
    }
    
    /**
     * Drops the first key of the insertion-ordered map, the oldest insertion, from both the map
     * and the table. Returns false when there is no context, the map is empty, or the key is blank
     * or absent; addUrl then gives up without inserting.
     */
    private synchronized boolean evictOldest()
    { 
        boolean bOK = false;
        Context context = BaseApplication.getInstance().getApplicationContext();
        if (context == null) {
            return bOK;
        }
        
        Object[] keys = entries.keySet().toArray();
        if((keys!=null) && (keys.length!=0))
        {
            String oldestKey = (String) keys[0];
            if ((oldestKey!=null)&& (oldestKey.length()>0)) {
                if (entries.remove(oldestKey)!=null) {  //remove urls from cache, not only database
                    ItemStore.deleteByName(context, oldestKey);
                    bOK = true;
                } else {
                    bOK = false; //not find key
                }
            } 
        }
        return bOK; 
    }

    /**
     * Reads every stored row into a CheckResult, treating the value 1 as true for the flag columns
     * and mapping the wtpException column onto wrsException. Stale rows are deleted from the table
     * instead of loaded. A created value that does not parse as a long throws
     * NumberFormatException out of the constructor.
     */
    private void loadFromDatabase() {
        Context context = BaseApplication.getInstance().getApplicationContext();
        if (context == null) {
            return;
        }
        cursor = ItemStore.queryItems(context, WtpProvider.cacheUrlUri, null, null, null,
                null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                CheckResult result = new CheckResult();

                result.resultType = cursor.getInt(cursor.getColumnIndex("type"));
                result.score = cursor.getInt(cursor.getColumnIndex("score"));
                result.risk = cursor.getInt(cursor.getColumnIndex("risk"));
                result.blockedFlag = (cursor.getInt(cursor.getColumnIndex("blockedFlag")) == 1);
                result.blockedType = cursor.getInt(cursor.getColumnIndex("blockedType"));
                result.pcException = (cursor.getInt(cursor.getColumnIndex("pcException")) == 1);
                result.wrsException = (cursor.getInt(cursor.getColumnIndex("wtpException")) == 1);

                String name = cursor.getString(cursor.getColumnIndex("name"));
                Long created = Long.parseLong(cursor.getString(cursor.getColumnIndex("created")));
                Long lCurrentTime = Long.valueOf(System.currentTimeMillis());
                
                // delete items older than three days
                if (lCurrentTime - created > 259200000L) 
                {
                    ItemStore.deleteByName(context, name);
                } 
                else 
                {
                    // putEntry stops adding once maxSize entries are in the map, so further fresh
                    // rows stay in the table but not in memory.
                    putEntry(name, result);
                }
                cursor.moveToNext();
            }
        }
        
        try {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String stripAmp(String s)
    {
        // replaceAll takes a regex, but "amp;" has no special characters, so every literal "amp;"
        // is dropped: "?a=1&amp;b=2" becomes "?a=1&b=2".
        return s.replaceAll("amp;", "");
    }
    
    /**
     * Returns null only for null or blank input; otherwise it trims whitespace and every trailing
     * slash, e.g. " example.com// " becomes "example.com".
     */
    private String trimSlashes(String url) {
        if ((url == null) || (url.trim().isEmpty())) {
            return null;
        }

        String newUrl = url.trim();
        try {
            while (newUrl.endsWith("/")) {
                newUrl = newUrl.substring(0, newUrl.length() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.error("remove last separator failed");
            return null;
        }

        return newUrl;
    }
    
    /**
     * Copies only the rating and block fields; pcException and wrsException keep the values
     * checkUrl already set from the exception lists. The result is then marked as a cache hit and
     * as rated.
     */
    private void copyResult(CheckResult result, CheckResult cacheItem) {
        result.resultType = cacheItem.resultType;
        result.score = cacheItem.score;
        result.risk = cacheItem.risk;
        result.blockedFlag = cacheItem.blockedFlag;
        result.blockedType = cacheItem.blockedType;
        result.cacheHit = true;
        result.ratingException = true;	
    }
    
    /**
     * Used only at load time; unlike addUrl it never evicts, so entries past maxSize are skipped.
     */
    private void putEntry(String key, CheckResult result) {
        if((key==null) || (result==null)){
            return;
        }
        
        if(entries.size()<maxSize)
            entries.put(key, result);
    }
    
    public synchronized boolean addUrl(String url, String port, String isPortWithDomain, CheckResult cacheItem) {
        boolean bOK = false;
        Context context = BaseApplication.getInstance().getApplicationContext();
        if (context == null) {
            return bOK;
        }
        
        if (url == null || port == null || isPortWithDomain == null || cacheItem == null) {
            return bOK;
        }

        if (isPortWithDomain.contentEquals("true")) {
            url = url + ":" + port;
        } else if (port.equals("443")) {
            url = "https://" + url;
        }

        Log.info("In addUrl, cacheUrl = " + url);
        // An existing key is deleted from both map and table and re-added below, which refreshes
        // its row and moves it to the newest position; eviction is needed only for a new key.
        if (entries.containsKey(url)) {
           if(entries.remove(url)!=null){ //remove only url from map and delete data from database
               ItemStore.deleteByName(context, url);
           } else {
               return bOK;
           }
        }
        else {
            if(entries.size()>=maxSize) {
                if(!evictOldest()) {
                	return bOK;
                }
            }
        }
        
        ItemStore.insertItem(context, url, cacheItem);
        CheckResult originalValue = entries.put(url, cacheItem);
        if (originalValue == null) {
            bOK = true;
        }
       
        return bOK; 
    }
       
    /**
     * Fills result and returns true when the key, built as in addUrl, is in the map. Only the map
     * is consulted, never the table.
     */
    public synchronized boolean getCachedResult(String url, String port, String isPortWithDomain, CheckResult result) {
        CheckResult cacheItem = null;
  
        if (url == null || port == null || isPortWithDomain == null || result == null) {
            return false;
        }

        if (isPortWithDomain.contentEquals("true")) {
            url = url + ":" + port;
        } else if (port.equals("443")) {
            url = "https://" + url;
        }

        Log.info("In checkUrl, cacheUrl = " + url);
        Log.info("Cache Item count : " + entries.size());
        
        cacheItem = entries.get(url);
        if (cacheItem != null) {
           copyResult(result, cacheItem);
           return true;
        } else {
            return false;
        }
    }
}
