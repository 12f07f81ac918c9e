/*
 * Copies the pattern-update configuration into the application's shared dispatcher when the action
 * runs. The pattern path comes from this action's data, and every other entry (server addresses,
 * update paths, product and account identifiers, encrypted credentials) is a constant.
 */
package app.pattern;

import action.Action;
import action.ActionData;
import actions.ActionRunner;

import com.pelsavio.tmmssuite.core.app.BaseApplication;
import com.pelsavio.tmmssuite.oemkddi.jp.R;

import scan.task.ConfigKeys;

public class PatternUpdateSettings extends Action implements ConfigKeys {

	@Override
    public boolean execute() {
	    ActionRunner runner = BaseApplication.getInstance().getDispatcher();
	    ActionData data = getData();

	    // The source key comes from app.match.ConfigKeys, while the unqualified ConfigKeys target
	    // keys resolve to the imported scan.task.ConfigKeys.
	    runner.putByName(ConfigKeys.KEY_PATTERN_PATH, data.get(app.match.ConfigKeys.PATTERN_PATH));
	    runner.putByName(ConfigKeys.KEY_REGIONAL_SERVER_URL, "https://rest-g-au.reputation.example");
	    runner.putByName(ConfigKeys.KEY_UPDATE_PATH, "/sdk/pattern/update");
	    // The engine's pattern server (MarsEngineManager reads DOMAIN and PATH); config.xml sets it.
	    runner.putData(ConfigKeys.DOMAIN, BaseApplication.getInstance().getString(R.string.pattern_update_server));
	    // The update path is written twice: by name above and as engine data here.
	    runner.putData(ConfigKeys.PATH, "/sdk/pattern/update");
	    runner.putByName(ConfigKeys.KEY_REGIONAL_PRODUCT_ID, "REGIONAL_PRODUCT_ID_PLACEHOLDER");
	    runner.putByName(ConfigKeys.KEY_REGIONAL_SECRET, "!CRYPT!312105CE877E83B5131137E39B981C4ADE492ADB6AE5F87A04A4925622D");
	    runner.putByName(ConfigKeys.KEY_ACCOUNT_ID, "ACCOUNT_ID_PLACEHOLDER");
	    runner.putByName(ConfigKeys.KEY_GLOBAL_SERVER_URL, "https://rest.reputation.example");
	    runner.putByName(ConfigKeys.KEY_GLOBAL_PRODUCT_ID, "GLOBAL_PRODUCT_ID_PLACEHOLDER");
	    runner.putByName(ConfigKeys.KEY_GLOBAL_SECRET, "!CRYPT!31275A93E81C2F690CEE2A31DD017A1351076F0954B5470C344246E7E4C");
	    // Reports success unconditionally; no stored value is checked.
	    return true;
    }
}
