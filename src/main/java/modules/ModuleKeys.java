package modules;

import com.pelsavio.billingsecurity.common.BillingAppHelper;

import action.ActionKey;

/**
 * Keys of the feature modules the application makes reachable through its module manager.
 */
public final class ModuleKeys {

    /** Pay Guard's app list helper, registered by the Application. */
    public static final ActionKey<BillingAppHelper> BILLING_SECURITY = new ActionKey<>("KeyBillingAppHelper");

    private ModuleKeys() {
    }
}
