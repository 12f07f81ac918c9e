/*
 * Treats an app as restricted when its name, or failing that its label, is in
 * OverlayDetector.unsafePackages.
 */
package app.ui;

import com.pelsavio.billingsecurity.common.AppEntry;

import overlay.OverlayDetector;

public class BillingSecurityChecker {
  public static boolean isRestricted(AppEntry app) {
    if (OverlayDetector.unsafePackages.contains(app.name)) {
      return true;
    }
    return OverlayDetector.unsafePackages.contains(app.label);
  }
}
