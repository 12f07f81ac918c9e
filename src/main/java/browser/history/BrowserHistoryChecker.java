/*
 * Watches browser history and bookmark providers, checks the newest visited URLs with UrlChecker,
 * and reports each result to the Action connector so that a URL can be blocked. One instance,
 * created by getInstance, owns a HandlerThread whose HistoryHandler runs every queued request:
 * codes 1 and 3 query the URIs on the isChrome path, 2 queries BrowserMonitor.historyUri, 5 checks
 * a URL passed in a Bundle, and 50 sends a clear request. queryHistory reads at most the two
 * newest rows and passes them to checkUrl. checkUrl normalizes each URL, drops time-based
 * duplicates, asks the policy client, and executes the connector while holding
 * BrowserMonitor.lock. The last-URL and last-record fields shared by these calls have no lock of
 * their own; the handler thread runs queued requests one after another.
 */
package browser.history;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.pelsavio.tmmssuite.core.sys.Log;

import action.Action;
import action.ActionData;
import app.monitor.BrowserMonitor;
import app.urlcheck.CheckResult;
import app.urlcheck.UrlChecker;
import app.util.BrowserFinder;
import app.util.UrlEncoder;
import app.zenlenor.WtpPrefKeys;

import java.net.IDN;
import java.util.Arrays;
import java.util.List;

public class BrowserHistoryChecker
{
  /**
   * Packages that detectBrowser passes over, even when their application class name matches the
   * stock browser class.
   */
  private static final List<String> ignoredPackages = Arrays.asList(new String[] { "com.sonymobile.smallbrowser" });

  /**
   * detectBrowser replaces this once, when the first instance is created, and always leaves it
   * non-null.
   */
  public static ComponentName defaultBrowser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");

  /**
   * Set by detectBrowser and rewritten by checkUrl from each blocking package name; queryHistory
   * reads it to skip rows that were already blocked.
   */
  private static boolean samsungGalaxyS4 = false;
  /**
   * Assigned only in the constructor and getInstance, so getInstance must run before requestCheck
   * or postUrlMessage.
   */
  private static Handler handler;
  private static BrowserHistoryChecker instance = null;

  /**
   * Taken from the context of the first getInstance call; every queryHistory uses it.
   */
  private static ContentResolver contentResolver = null;

  private static Uri chromeBetaBookmarksUri = Uri.parse("content://com.chrome.beta.browser/bookmarks");
  private static Uri chromeBookmarksUri = Uri.parse("content://com.android.chrome.browser/bookmarks");

  private static Uri chromeHistoryUri = Uri.parse("content://com.android.chrome.browser/history");

  // column positions in the history cursor; the HTC fallback query uses a shorter projection
  private static int urlColumnIndex = 1;
  private static int dateColumnIndex = 3;

  /**
   * Receives every result as ActionData; each use sets the data, executes and clears it while
   * holding BrowserMonitor.lock.
   */
  private Action serviceConnector;

  private Context context = null;
  private HandlerThread handlerThread = null;

  private int visitCount = 0;
  private long lastStartTime = 0;
  private Cursor cursor;
  private long queryTime;
  private final String sortOrder = "date desc";
  private final String selection = HistoryColumns.columns[3] + "<= ?";

  private final String recentSelection = "date <= ?";

  private final String[] projection = { "url", "date" };
  private final String recentSortOrder = HistoryColumns.columns[3] + " desc";

  private String[] selectionArgs = new String[1];

  private final String[] recentProjection = { "url", "date" };

  private String currentURL = "";
  private long currentTimestamp = 0L;

  private boolean blocked = false;

  /**
   * 0 until handler message 1 or 3 sets it to that code; it keeps its last value and is sent with
   * a block action as chromeTypeKey.
   */
  private int blockAction = 0;

  /**
   * lastURL and lastURLTime hold the last URL sent to the server and the timestamp passed with it;
   * lastRecord* hold the last blocked URL and when it was blocked.
   */
  private String lastURL;
  private String lastRecordURL = "";
  private long lastURLTime = 0L;
  private long lastRecordTime = 0L;

  /**
   * Wall-clock time of the last server check, or the query time of the last dropped duplicate.
   */
  private long lastCheckTime = 0L;

  private String[] lastServerUrls = null;
  private UrlChecker policyClient = null;

  /**
   * Set when a block action fires; the next row iteration in queryHistory, in this query or a
   * later one, clears it and stops reading.
   */
  private boolean ignoreNext = false;

  /**
   * Runs on handlerThread's looper; message codes not listed below reach only the superclass.
   */
  private static class HistoryHandler
    extends Handler
  {
    public HistoryHandler(Looper looper)
    {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg)
    {
      switch (msg.what)
      {
      case 1: 
        // blockAction is set before both queries, so a block from either one carries 1; a block in
        // the first query can stop the second at its first row through ignoreNext.
        BrowserHistoryChecker.setActionOn(BrowserHistoryChecker.getCurrent(), 1);
        BrowserHistoryChecker.getCurrent().queryHistory(true, BrowserHistoryChecker.getChromeHistoryUri());
        BrowserHistoryChecker.getCurrent().queryHistory(true, BrowserHistoryChecker.getChromeBookmarksUri());
        break;

      case 2: 
        BrowserHistoryChecker.getCurrent().queryHistory(false, null);
        break;
      case 5: 
        // Keys match the ones postUrlMessage writes.
        Bundle info = msg.getData();
        String currentURL = info.getString("URL");
        String pkgName = info.getString("PKG_NAME");
        BrowserHistoryChecker.getCurrent().onUrlVisited(currentURL, pkgName);
        break;
      case 50: 
        BrowserHistoryChecker.flushPendingClear(BrowserHistoryChecker.getCurrent());
        break;
      case 3: 
        BrowserHistoryChecker.setActionOn(BrowserHistoryChecker.getCurrent(), 3);
        BrowserHistoryChecker.getCurrent().queryHistory(true, BrowserHistoryChecker.getChromeBetaBookmarksUri());
        break;
      }

      super.handleMessage(msg);
    }
  }

  /**
   * The static handler is replaced here, but instance is assigned only after this returns in
   * getInstance.
   */
  private BrowserHistoryChecker(Context context, Action connector)
  {
    this.context = context;
    this.policyClient = UrlChecker.getInstance();
    this.serviceConnector = connector;
    this.handlerThread = new HandlerThread("BrowserHistoryCheck");
    this.handlerThread.start();
    handler = new HistoryHandler(this.handlerThread.getLooper());
  }

  static void flushPendingClear(BrowserHistoryChecker checker) {
    checker.requestClear();
  }

  static void setActionOn(BrowserHistoryChecker checker, int action) {
    checker.setAction(action);
  }

  static Uri getChromeHistoryUri() {
    return chromeHistoryUri;
  }

  static Uri getChromeBetaBookmarksUri() {
    return chromeBetaBookmarksUri;
  }

  static Uri getChromeBookmarksUri() {
    return chromeBookmarksUri;
  }

  static BrowserHistoryChecker getCurrent() {
    return instance;
  }

  /**
   * Starts from the component returned by KindleBrowserHelper, which is null when that check
   * fails; any later match in the loop or package check below replaces it.
   */
  private static void detectBrowser(Context ctx)
  {
    defaultBrowser = KindleBrowserHelper.getKindleComponent(ctx);

    try
    {
      PackageManager packageManager = ctx.getPackageManager();
      List<String> browserPackages = BrowserFinder.getBrowserPackages(ctx, true);

      // A null package list skips the loop and keeps the component from KindleBrowserHelper.
      for (int i = 0; (browserPackages != null) && (i < browserPackages.size()); i++) {
        ApplicationInfo info = null;
        try {
          info = packageManager.getApplicationInfo(browserPackages.get(i), 0);
        }
        catch (Exception exc) {
          info = null;
        }

        if ((info != null) && (info.className != null))
        {
          // The first package that matches wins, through the break below: a class name equal to
          // the stock class (unless ignored) or one of the two package names; any other package
          // continues the loop.
          if (info.className.compareToIgnoreCase("com.android.browser.Browser") == 0) {
            if (ignoredPackages.contains(info.packageName)) {
              continue;
            }
            defaultBrowser = new ComponentName(info.packageName, "com.android.browser.BrowserActivity");
          }
          else if (info.packageName.compareToIgnoreCase("com.sony.nfx.app.browser") == 0) {
            defaultBrowser = new ComponentName(info.packageName, "com.android.browser.BrowserActivity");
          }
          else if (info.packageName.compareToIgnoreCase("com.htc.sense.browser") == 0) {
            defaultBrowser = new ComponentName(info.packageName, "com.htc.sense.browser.BrowserActivity");
          } else { continue;
          }
          break;
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      Log.error("catch an exception : " + e.getMessage());
    }

    // Runs after the loop, so it overrides any match found there and sets samsungGalaxyS4.
    if (SamsungBrowserDetector.isSamsungGalaxyS4Browser(ctx)) {
      defaultBrowser = new ComponentName("com.sec.android.app.sbrowser", "com.sec.android.app.sbrowser.SBrowserMainActivity");

      samsungGalaxyS4 = true;
      Log.debug("check package found that is samsung galaxy s4, return its component");
    }

    // Only reached as null when KindleBrowserHelper returned null and nothing later matched.
    if (defaultBrowser == null) {
      defaultBrowser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
    }
    Log.debug("The checked package name is " + defaultBrowser.getPackageName());
  }

  /**
   * Returns false for the app's own pages, a URL that IDN conversion rejects, or a dropped
   * duplicate; otherwise true, including for null or empty input. needToBlock only decides
   * isChrome when browserPkgName is empty.
   */
  private boolean checkUrl(String currentURL, long currentTime, boolean needToBlock, long ts, String browserPkgName)
  {
    Log.warn("checkURL : " + currentURL);

    ActionData actionData = null;

    if ((currentURL != null) && (currentURL.length() > 0))
    {
      // Skips the app's own pages, whose URLs contain its package name or ".tmms_files".
      if ((currentURL.contains(this.context.getPackageName())) || (currentURL.contains(".tmms_files")))
      {
        Log.info("showing block page");
        return false;
      }

      String httpURL = addHttpScheme(currentURL);
      Log.debug("lastURL: " + this.lastURL + ", lastTS: " + this.lastURLTime);
      String asciiUrl = toAsciiUrl(httpURL);
      Log.debug("after converted: " + asciiUrl);
      if (TextUtils.isEmpty(asciiUrl)) {
        return false;
      }
      String schemeName;
      // schemeName stays null when conversion changed nothing; otherwise it is the first element
      // UrlChecker.parseUrl gives for the unconverted URL.
      if (asciiUrl.equals(httpURL)) {
        schemeName = null;
      } else {
        schemeName = UrlChecker.parseUrl(httpURL)[0];
      }
      // the same URL seen again within a short time is treated as a duplicate
      if ((this.lastURL == null) || (asciiUrl.compareToIgnoreCase(this.lastURL) != 0) || 
        (Math.abs(this.lastURLTime - currentTime) >= 1000L) || 
        (Math.abs(ts - this.lastCheckTime) >= 1800L))
      {
        // Reached when any test passes. The same URL with an entry timestamp 1500 ms after the
        // last one is checked again, while one only 500 ms later, in a query 1000 ms after the
        // last check, is dropped.
        this.lastURL = asciiUrl;
        this.lastURLTime = currentTime;

        Log.error("send url to wtp server: " + asciiUrl);
        this.lastServerUrls = UrlChecker.parseUrl(asciiUrl);
        CheckResult urlEntry = new CheckResult();
        urlEntry.message = browserPkgName;
        // urlEntry carries the browser package name in message and is filled by the check;
        // blockedFlag is read from it below.
        this.blocked = this.policyClient.checkUrl(this.lastServerUrls[0], this.lastServerUrls[1], this.lastServerUrls[2], urlEntry, this.lastServerUrls[3], schemeName, true, true);

        // The 1800 ms duplicate window is measured from this wall-clock time.
        this.lastCheckTime = System.currentTimeMillis();

        actionData = new ActionData();
        // The connector is told after every server check, whether or not the URL is blocked.
        actionData.put(BrowserMonitor.checkKey, Integer.valueOf(2));
        synchronized (BrowserMonitor.lock) {
          this.serviceConnector.setData(actionData);
          this.serviceConnector.execute();
          this.serviceConnector.clearData();
        }
        actionData.remove(BrowserMonitor.checkKey);
        if (this.blocked) {
          if (urlEntry.blockedFlag) {
            long current = this.lastCheckTime;
            Log.debug("lastRecordTime: " + this.lastRecordTime + "  lastRecordURL: " + this.lastRecordURL + "  current url:" + asciiUrl + " currentTime: " + current);

            // the block action is not repeated for the same URL within a short time
            if ((current - this.lastRecordTime > 2300L) || (asciiUrl.compareToIgnoreCase(this.lastRecordURL) != 0)) {
              Log.debug("do history blocked action");
              boolean isChrome = true;

              if (!TextUtils.isEmpty(browserPkgName)) {
                // false for the three listed packages and true for any other name; with no name it
                // follows needToBlock, which is queryHistory's isChrome.
                isChrome = (!browserPkgName.equalsIgnoreCase("com.android.browser")) && (!browserPkgName.equalsIgnoreCase("com.sec.android.app.sbrowser")) && (!browserPkgName.equalsIgnoreCase("com.htc.sense.browser"));

                if (browserPkgName.equalsIgnoreCase("com.sec.android.app.sbrowser"))
                  samsungGalaxyS4 = true;
                else {
                  samsungGalaxyS4 = false;
                }
              } else {
                isChrome = needToBlock;
              }

              // Makes queryHistory stop at its next row instead of checking another entry.
              this.ignoreNext = true;
              actionData = new ActionData();
              actionData.put(BrowserMonitor.checkKey, Integer.valueOf(1));
              actionData.put(WtpPrefKeys.blockUrlKey, asciiUrl);
              actionData.put(WtpPrefKeys.browserPkgKey, browserPkgName);
              actionData.put(WtpPrefKeys.urlEntryKey, urlEntry);
              actionData.put(WtpPrefKeys.isChromeKey, isChrome);
              actionData.put(WtpPrefKeys.chromeTypeKey, this.blockAction);
              actionData.put(WtpPrefKeys.isSamsungS4Key, samsungGalaxyS4);

              synchronized (BrowserMonitor.lock) {
                this.serviceConnector.setData(actionData);
                this.serviceConnector.execute();
                this.serviceConnector.clearData();
              }
              actionData.remove(BrowserMonitor.checkKey);
              actionData.remove(WtpPrefKeys.blockUrlKey);
              actionData.remove(WtpPrefKeys.urlEntryKey);
              actionData.remove(WtpPrefKeys.isChromeKey);
              actionData.remove(WtpPrefKeys.chromeTypeKey);
              actionData.remove(WtpPrefKeys.browserPkgKey);
            }

            // Updated even when the action was skipped, so repeats keep the window open: the same
            // URL blocked at 0, 2000 and 4000 ms fires only at 0.
            this.lastRecordTime = current;
            this.lastRecordURL = asciiUrl;
          }
        }
        else {
          Log.debug("This url is not blocked!");
        }
      }
      else {
        Log.info("ignore duplicate URL");

        // Moving lastCheckTime to the query time lets repeated duplicates keep shifting the 1800
        // ms window.
        this.lastCheckTime = ts;
        return false;
      }
    }
    return true;
  }

  public static String toAsciiUrl(String url)
  {
    if (TextUtils.isEmpty(url)) {
      return null;
    }
    try
    {
      int p = url.indexOf("://");
      String schemeName = "";
      String host = url;
      // p must be above zero, so a string that starts with "://" is treated entirely as host.
      if (p > 0) {
        schemeName = url.substring(0, p + 3);
        host = url.substring(p + 3);
      }

      String restUri = "";
      p = host.indexOf("/");
      // Path and anything after the first "/" are kept unchanged.
      if (p > 0) {
        restUri = host.substring(p);
        host = host.substring(0, p);
      }
      return schemeName + IDN.toASCII(host) + restUri;
    }
    catch (Exception e) {
      e.printStackTrace();
      Log.warn("Failed to convert IDN: " + url);
    }
    return null;
  }

  public static String addHttpScheme(String urlStr) {
    if (TextUtils.isEmpty(urlStr)) {
      return urlStr;
    }

    String schemeWithoutHttpUrl = urlStr.toLowerCase();

    if ((!schemeWithoutHttpUrl.startsWith("http://")) && (!schemeWithoutHttpUrl.startsWith("https://")))
    {
      return "http://" + urlStr;
    }

    // lower-case only the scheme, keep the rest as given
    int p = schemeWithoutHttpUrl.indexOf("://");

    return schemeWithoutHttpUrl.substring(0, p) + urlStr.substring(p);
  }

  /**
   * Returns null until getInstance has run once.
   */
  public static synchronized BrowserHistoryChecker peek()
  {
    return instance;
  }

  /**
   * context and conn are used only when the first instance is built; later calls ignore them.
   */
  public static synchronized BrowserHistoryChecker getInstance(Context context, Action conn)
  {
    if (instance == null) {
      instance = new BrowserHistoryChecker(context, conn);
      detectBrowser(context);
      contentResolver = context.getContentResolver();
    }
    // Only the thread and handler are replaced; all other state is kept.
    if (!instance.handlerThread.isAlive()) {
      instance.handlerThread = new HandlerThread("BrowserHistoryCheck");
      instance.handlerThread.start();
      handler = new HistoryHandler(instance.handlerThread.getLooper());
    }
    return instance;
  }

  /**
   * Sends check code 20 alone to the connector under BrowserMonitor.lock.
   */
  private void requestClear()
  {
    ActionData actionData = new ActionData();
    actionData.put(BrowserMonitor.checkKey, Integer.valueOf(20));
    synchronized (BrowserMonitor.lock) {
      this.serviceConnector.setData(actionData);
      this.serviceConnector.execute();
      this.serviceConnector.clearData();
    }
    actionData.remove(BrowserMonitor.checkKey);
  }

  private void setAction(int action) {
    this.blockAction = action;
  }

  /**
   * Returns false when no usable cursor or no rows come back, otherwise true, also after an
   * exception while reading. bookmarksUri is only used when isChrome is true.
   */
  public boolean queryHistory(boolean isChrome, Uri bookmarksUri)
  {
    String browserPkgName = null;

    if (isChrome) {
      if (bookmarksUri == null) {
        return true;
      }
    }
    else if ((SamsungBrowserDetector.isSamsungGalaxyS4Browser(this.context)) || (HtcBrowserDetector.isHtcBrowserAvailable(this.context)))
    {
      // When only the HtcBrowserDetector check passes, the package stays null, so checkUrl's
      // isChrome follows needToBlock, which is false here.
      if (SamsungBrowserDetector.isSamsungGalaxyS4Browser(this.context)) {
        browserPkgName = "com.sec.android.app.sbrowser";
      }
    }
    else {
      browserPkgName = "com.android.browser";
    }
    this.queryTime = System.currentTimeMillis();
    // Upper bound 100 ms past the query time, so rows stamped just after now are still included;
    // newest rows come first.
    this.selectionArgs[0] = String.valueOf(this.queryTime + 100L);
    try {
      if (isChrome) {
        // Columns 0 and 1 here are url and date.
        this.cursor = contentResolver.query(bookmarksUri, this.projection, "date <= ?", this.selectionArgs, "date desc");
      }
      else {
        // urlColumnIndex 1 and dateColumnIndex 3 index into the HistoryColumns projection used
        // here.
        this.cursor = contentResolver.query(BrowserMonitor.historyUri, HistoryColumns.columns, this.selection, this.selectionArgs, this.recentSortOrder);
      }
    } catch (IllegalArgumentException localIllegalArgumentException) {
      try {
        if (HtcBrowserDetector.isHtcBrowserAvailable(this.context)) {
          // Static, so the shorter column layout stays in use for every later query.
          urlColumnIndex = 0;
          dateColumnIndex = 1;
          // When HtcBrowserDetector reports false, cursor stays null and the method returns false
          // below.
          this.cursor = contentResolver.query(BrowserMonitor.historyUri, this.recentProjection, this.selection, this.selectionArgs, this.recentSortOrder);
        }
      }
      catch (IllegalArgumentException e1)
      {
        e1.printStackTrace();
        return false;
      }
    }
    try
    {
      // A missing or empty result returns false and leaves the duplicate state untouched.
      if ((this.cursor == null) || (this.cursor.getCount() < 1)) {
        return false;
      }
      this.cursor.moveToFirst();

      this.visitCount = 0;
      this.lastStartTime = 0L;

      do
      {
        // Consumes the flag set by a block action in checkUrl.
        if (this.ignoreNext) {
          this.ignoreNext = false;
          break;
        }
        String url;
        if (isChrome) {
          url = this.cursor.getString(0);
        } else {
          url = this.cursor.getString(urlColumnIndex);
        }
        this.currentURL = url;
        this.currentURL = UrlEncoder.encode(this.currentURL);
        this.currentTimestamp = (isChrome ? this.cursor.getLong(1) : this.cursor.getLong(dateColumnIndex));

        Log.debug("get URL " + this.currentURL + " timestamp: " + this.currentTimestamp);
        // Skips a row whose URL matches the last blocked URL when the entry is more than 1200 ms
        // old; device model "SM-N900" and the isChrome path are excluded.
        if ((samsungGalaxyS4) && (!isChrome) && (!"SM-N900".equals(Build.MODEL)))
        {
          if (this.currentURL.equalsIgnoreCase(this.lastRecordURL))
          {
            if (Math.abs(System.currentTimeMillis() - this.currentTimestamp) > 1200L)
            {
              Log.debug("current url has been blocked ");
              break;
            }
          }
        }

        // A first row stamped 0 leaves lastStartTime at 0, so the next row is also treated as the
        // first.
        if (this.lastStartTime == 0L) {
          this.lastStartTime = this.currentTimestamp;

          // Stops when checkUrl reports the app's own page, a rejected URL or a duplicate.
          if (!checkUrl(this.currentURL, this.lastStartTime, isChrome, this.queryTime, browserPkgName)) {
            break;
          }
        } else if ((Math.abs(this.lastStartTime - this.currentTimestamp) <= 3L) && 
          (!this.currentURL.startsWith("file:")))
        {
          // an entry stored at almost the same time as the newest one is checked as well
          Log.error("punny url case, check the second url : " + this.currentURL + " in database");

          // Its result is ignored. With the first row at 1000, a second row at 1002 is checked,
          // one at 1005 is not.
          checkUrl(this.currentURL, this.currentTimestamp, isChrome, this.queryTime, browserPkgName);
        }

        // visitCount limits the loop to two rows.
        this.visitCount += 1;
      } while ((this.cursor != null) && (this.cursor.moveToNext()) && (this.visitCount < 2));

      return true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      // Runs on every path, so a later failed query starts from a null cursor.
      if (this.cursor != null) {
        this.cursor.close();
        this.cursor = null;
      }
    }
    return true;
  }

  /**
   * The URL is checked with the current time as both its timestamp and query time, so duplicates
   * depend only on time since the last check; the result is ignored and true is returned.
   */
  public boolean onUrlVisited(String currentURL, String pkgName) {
    this.queryTime = System.currentTimeMillis();
    currentURL = UrlEncoder.encode(currentURL);
    checkUrl(currentURL, this.lastStartTime = this.queryTime, true, this.queryTime, pkgName);
    return true;
  }

  public void requestCheck() {
    // Handled as code 50, which sends the clear request on the handler thread.
    handler.sendEmptyMessage(50);
  }

  /**
   * what chooses the handler branch; the Bundle keys are the ones read for code 5.
   */
  public void postUrlMessage(int what, String URL, String pkgName) {
    Message msg = new Message();
    Bundle bundle = new Bundle();
    msg.what = what;
    bundle.putString("URL", URL);
    bundle.putString("PKG_NAME", pkgName);
    msg.setData(bundle);
    handler.sendMessage(msg);
  }
}
