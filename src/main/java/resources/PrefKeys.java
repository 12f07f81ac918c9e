package resources;

import action.ActionKey;
import app.billing.BillingSecurityManager;
import app.scan.ScanResultDb;
import com.pelsavio.billingsecurity.common.BillingAppHelper;
import com.pelsavio.tmmssuite.license.LolaManager;

/**
 * Typed keys of the values and modules that the app keeps in its dispatcher (ActionData stores
 * them by name). Keys that name the same object share one name, so a value put under one is read
 * under the other. Only the Boolean and Integer keys carry a default.
 */
public final class PrefKeys {
    // Flags
    public static final ActionKey<Boolean> initialized = new ActionKey<>("KeyServiceInitialized", false);
    public static final ActionKey<Boolean> firstLaunch = new ActionKey<>("KeyFirstLaunchDone", false);
    public static final ActionKey<Boolean> SETTINGS_IN_FOREGROUND = new ActionKey<>("KeySettingsInForeground", false);
    public static final ActionKey<Boolean> LOLA_SUPPORT_SHOWN = new ActionKey<>("KeyLolaSupportShown", false);
    public static final ActionKey<Boolean> SCAN_ENGINE_STARTED = new ActionKey<>("KeyScanEngineStarted", false);
    public static final ActionKey<Boolean> TOKEN_HIDDEN = new ActionKey<>("KeyTokenHidden", false);
    public static final ActionKey<Boolean> OLD_HISTORY_DELETED = new ActionKey<>("KeyOldHistoryDeleted", false);
    public static final ActionKey<Integer> EVRIVO_KEY = new ActionKey<>("KeyEvriVoStatus", 0);

    // Modules
    public static final ActionKey<BillingSecurityManager> billingManager = new ActionKey<>("KeyBillingSecurityManager");
    public static final ActionKey<BillingSecurityManager> NET_SCAN_KEY = new ActionKey<>("KeyBillingSecurityManager");
    public static final ActionKey<BillingAppHelper> MOBILE_PAY_DATA = new ActionKey<>("KeyBillingAppHelper");
    public static final ActionKey<BillingAppHelper> EVRIVO = new ActionKey<>("KeyBillingAppHelper");
    public static final ActionKey<LolaManager> lolaManagerKey = new ActionKey<>("KeyLolaManager");
    public static final ActionKey<ScanResultDb> SCAN_RESULT = new ActionKey<>("KeyScanResult");

    private PrefKeys() {
    }
}
