/*
 * Reports whether the "com.sec.android.app.sbrowser" package is installed; lookup failures give
 * false.
 */
package browser.history;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class SamsungBrowserDetector
{
  private static final String TAG = "e";

  public static boolean isSamsungGalaxyS4Browser(Context context) {
    PackageManager packageManager = context.getPackageManager();
    try
    {
      if (packageManager.getPackageInfo("com.sec.android.app.sbrowser", 4) != null) {
        return true;
      }
    }
    catch (PackageManager.NameNotFoundException e)
    {
      Log.d(TAG, "SamsungGalaxyS4Browser is not found");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return false;
  }
}
