/*
 * Reports whether the history provider at HISTORY_URI can be queried, repeating package lookups on
 * every call without caching.
 */
package browser.history;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class HtcBrowserDetector
{
  private static final String TAG = HtcBrowserDetector.class.getSimpleName();

  public static final Uri HISTORY_URI = Uri.parse("content://com.htc.sense.browser/history");

  private static final String[] PROJECTION = { "_id", "url" };

  public static boolean isHtcBrowserAvailable(Context context) {
    Cursor cursor = null;
    PackageManager packageManager = context.getPackageManager();
    try {
      // This lookup succeeding means the method returns false without checking further.
      packageManager.getPackageInfo("com.android.browser", 4);
    }
    catch (Exception e) {
      // only checked when the stock browser is not installed
      try {
        if (packageManager.getPackageInfo("com.htc.sense.browser", 4) != null) {
          // The one-row query only tests that the provider answers; a non-null cursor means true
          // and is closed at once.
          cursor = context.getContentResolver().query(HISTORY_URI, PROJECTION, "_id=1", null, null);
        }

        if (cursor == null) {
          return false;
        }
        cursor.close();
        return true;
      }
      catch (PackageManager.NameNotFoundException e1)
      {
        Log.d(TAG, "HTCSenseBrowser is not found");

        return false;
      }
      catch (Exception e1)
      {
        e1.printStackTrace();
      }
    }

    return false;
  }
}
