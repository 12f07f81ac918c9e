/*
 * Finds the launch component of the "com.amazon.cloud9" package, checking once whether it is
 * installed and caching that answer in static fields.
 */
package browser.history;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

public class KindleBrowserHelper
{
  private static final String TAG = "c";
  /**
   * Once true, isKindlePresent returns the cached kindleFound even if packages change later.
   */
  private static boolean installChecked = false;
  private static boolean kindleFound = false;

  /**
   * Returns null when the package is absent or has no launch intent.
   */
  public static ComponentName getKindleComponent(Context context) {
    if (!isKindlePresent(context)) {
      return null;
    }

    Intent kindleIntent = null;
    try {
      kindleIntent = context.getPackageManager().getLaunchIntentForPackage("com.amazon.cloud9");
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    if (kindleIntent == null) {
      return null;
    }

    ComponentName component = kindleIntent.getComponent();
    Log.d(TAG, "Kindle browser component:" + component);

    return component;
  }

  public static boolean isKindlePresent(Context context)
  {
    PackageManager packageManager = context.getPackageManager();

    // the result is computed once and cached
    if (!installChecked) {
      try {
        // The second package is only looked up when this one is not installed.
        packageManager.getPackageInfo("com.android.browser", 4);
      } catch (PackageManager.NameNotFoundException e) {
        try {
          if (packageManager.getPackageInfo("com.amazon.cloud9", 4) != null)
            kindleFound = true;
        } catch (PackageManager.NameNotFoundException e2) {
          Log.d(TAG, "KindleBrowser is not found");
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      } finally {
        // Set even after an unexpected exception, which leaves kindleFound false for good.
        installChecked = true;
      }
    }
    return kindleFound;
  }
}
