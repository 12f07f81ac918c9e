/*
 * Declares shared, typed ActionKey constants, each identified by a string name, for a service
 * handle, browser package, blocked URL, check result and three more values. The two boolean keys
 * pass false and the integer key passes 1 as a second constructor argument.
 */
package app.zenlenor;

import action.ActionKey;
import app.urlcheck.CheckResult;
import app.urlcheck.ServiceHandle;

public class WtpPrefKeys {
  public static final ActionKey<ServiceHandle> serverUrlKey = new ActionKey<>("KeyWtpServerUrlFunction");
  public static final ActionKey<String> browserPkgKey = new ActionKey<>("KeyWtpBrowserPkgName");
  public static final ActionKey<String> blockUrlKey = new ActionKey<>("KeyWtpBlockUrl");
  public static final ActionKey<CheckResult> urlEntryKey = new ActionKey<>("KeyWtpUrlEntry");
  public static final ActionKey<Boolean> isChromeKey = new ActionKey<>("KeyWtpIsChrome", false);
  public static final ActionKey<Integer> chromeTypeKey = new ActionKey<>("KeyWtpChromeType", 1);
  public static final ActionKey<Boolean> isSamsungS4Key = new ActionKey<>("KeyWtpIsSamsungS4", false);
}
