/*
 * Checks a URL for a package against app.urlcheck.UrlChecker, which is written in full because
 * this class has the same simple name. When the URL is blocked, it posts a UrlCheckResult on the
 * default EventBus. Before the check, the URL is encoded, skipped if it is the block page itself,
 * cut down to its base, and optionally converted, then parsed. checkUrlAsync runs the same check
 * on a shared pool of three threads and drops the result.
 */
package app.zenlenor;

import android.text.TextUtils;
import android.util.Log;

import app.url.CategoryUtils;
import app.urlcheck.CheckResult;
import app.util.UrlEncoder;
import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.urlcheck.UrlCheckResult;

public class UrlChecker {
  private static final String TAG = "TMMS " + UrlChecker.class.getSimpleName();
  private static ExecutorService executor = Executors.newFixedThreadPool(3);

  public static boolean isEnabled() {
    return true;
  }

  public static boolean checkUrl(final String pkgName, String url, String sourceName) {
    Log.w(TAG, "checkUrl : " + url);
    boolean blocked = false;
    // A null or empty URL is not checked, and false is returned.
    if (!TextUtils.isEmpty(url)) {
      url = UrlEncoder.encode(url);
      // Returning false here means the block page itself is never reported as blocked.
      if (CategoryUtils.isBlockPageUrl(url)) {
        Log.i(TAG, "showing block page");
        return false;
      }
      final boolean useWRS = true;
      String baseUrl = CategoryUtils.getBaseUrl(url);

      final String converted = CategoryUtils.convertUrl(baseUrl);
      Log.d(TAG, "after converted: " + converted);
      String checkedUrl = TextUtils.isEmpty(converted) ? baseUrl : converted;
      // webUrl is the first parsed part of the base URL only when conversion changed the URL;
      // otherwise it is null.
      String webUrl = checkedUrl.equals(baseUrl) ? null : app.urlcheck.UrlChecker.parseUrl(baseUrl)[0];
      Log.i(TAG, "check url by wrs server or cache: " + checkedUrl);
      // The first four parsed parts go to the checker, together with the entry filled in below.
      String[] urlData = app.urlcheck.UrlChecker.parseUrl(checkedUrl);
      CheckResult entry = new CheckResult();
      entry.message = pkgName;
      entry.sourceName = CategoryUtils.getSourceName(checkedUrl);
      entry.featureName = "Accessibility";
      blocked = app.urlcheck.UrlChecker.getInstance()
          .checkUrl(urlData[0], urlData[1], urlData[2], entry, urlData[3], webUrl, useWRS, true);
      if (blocked) {
        // The event also carries whether WtpUrlFilter accepts this package and entry.
        EventBus.getDefault().post(new UrlCheckResult(pkgName, checkedUrl, sourceName, entry, WtpUrlFilter.INSTANCE.accepts(pkgName, entry)));
      }
    }
    return blocked;
  }

  public static void checkUrlAsync(final String pkgName, final String url, final String sourceName) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        checkUrl(pkgName, url, sourceName);
      }
    });
  }
}
