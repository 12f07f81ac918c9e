package scan.task;

import android.content.ContentValues;

import action.ActionKey;

import scancache.ScanRecord;

/**
 * Keys of the scan engine's shared data: the dispatcher's pattern and server settings and the
 * per-file ScanContext values the scan writes. ActionData stores values by name, so keys that
 * share a name (for example HTTP_STATUS_KEY and MARS_STATUS) read the same slot.
 */
public interface ConfigKeys {

    // Names the pattern update settings are stored under (ActionData.putByName).
    String KEY_PATTERN_PATH = "KeyPatternPath";
    String KEY_REGIONAL_SERVER_URL = "KeyRegionalServerUrl";
    String KEY_UPDATE_PATH = "KeyUpdatePath";
    String KEY_REGIONAL_PRODUCT_ID = "KeyRegionalProductId";
    String KEY_REGIONAL_SECRET = "KeyRegionalSecret";
    String KEY_ACCOUNT_ID = "KeyAccountId";
    String KEY_GLOBAL_SERVER_URL = "KeyGlobalServerUrl";
    String KEY_GLOBAL_PRODUCT_ID = "KeyGlobalProductId";
    String KEY_GLOBAL_SECRET = "KeyGlobalSecret";

    // The reputation server the category lookup queries: the regional settings above.
    ActionKey<String> serverUrlKey = new ActionKey<>(KEY_REGIONAL_SERVER_URL);
    ActionKey<String> userNameKey = new ActionKey<>(KEY_REGIONAL_PRODUCT_ID);
    ActionKey<String> secretKeyKey = new ActionKey<>(KEY_REGIONAL_SECRET);
    ActionKey<String> uidKey = new ActionKey<>(KEY_ACCOUNT_ID);

    // Pattern and engine settings of the dispatcher.
    ActionKey<String> PATTERN_FOLDER = new ActionKey<>("KeyPatternFolder");
    ActionKey<String> patternDirKey = new ActionKey<>("KeyPatternFolder");
    ActionKey<String> TEMP_FOLDER = new ActionKey<>("KeyTempFolder");
    // "0" until the engine has loaded a pattern (the update tab shows the engine starting then).
    ActionKey<String> PATTERN_VERSION = new ActionKey<>("KeyPatternVersion", "0");
    ActionKey<String> patternVersionKey = new ActionKey<>("KeyPatternVersion");
    ActionKey<String> PATTERN_NUMBER = new ActionKey<>("KeyPatternVersion");
    ActionKey<String> DEVICE_ID = new ActionKey<>("KeyDeviceId");
    ActionKey<String> DOMAIN = new ActionKey<>("KeyDomain");
    ActionKey<String> PATH = new ActionKey<>("KeyPath");
    ActionKey<String> USER = new ActionKey<>("KeyUser");
    ActionKey<String> PWD = new ActionKey<>("KeyPwd");
    ActionKey<String> ID = new ActionKey<>("KeyId");
    // The engine's cloud query goes to the same app query service ("/app/tmmi") as the category
    // lookup, with the same account: the regional settings above.
    ActionKey<String> QUERY_DOMAIN = new ActionKey<>(KEY_REGIONAL_SERVER_URL);
    ActionKey<String> QUERY_USER = new ActionKey<>(KEY_REGIONAL_PRODUCT_ID);
    ActionKey<String> QUERY_PWD = new ActionKey<>(KEY_REGIONAL_SECRET);

    // Results a scan writes into its ScanContext.
    ActionKey<String> VIRUS_NAME = new ActionKey<>("KeyVirusName");
    ActionKey<String> MALWARE_NAME = new ActionKey<>("KeyVirusName");
    ActionKey<Integer> RESULT_CODE = new ActionKey<>("KeyResultCode");
    ActionKey<Integer> SCAN_RESULT = new ActionKey<>("KeyResultCode");
    ActionKey<Integer> MARS_STATUS = new ActionKey<>("KeyMarsStatus");
    ActionKey<Integer> HTTP_STATUS_KEY = new ActionKey<>("KeyMarsStatus", 0);
    ActionKey<Integer> DATA_POSITION = new ActionKey<>("KeyDataPosition");
    ActionKey<String> ALG = new ActionKey<>("KeyAlg");
    ActionKey<Integer> MARS_VERSION = new ActionKey<>("KeyMarsVersion");
    ActionKey<String> UNIQUE_ID = new ActionKey<>("KeyUniqueId");
    ActionKey<Integer> ENGINE_VERSION = new ActionKey<>("KeyEngineVersion");
    ActionKey<String> THREAT_NAME = new ActionKey<>("KeyThreatName");
    ActionKey<String> THREAT_TYPE = new ActionKey<>("KeyThreatType");
    ActionKey<String> CATEGORY_TYPE = new ActionKey<>("KeyCategoryType");
    ActionKey<String> REP_SHA1 = new ActionKey<>("KeyRepSha1");
    ActionKey<String> REP_CATEGORY = new ActionKey<>("KeyRepCategory");
    ActionKey<String> CLOUD_THREAT_NAME = new ActionKey<>("KeyCloudThreatName");
    ActionKey<String> CLOUD_THREAT_TYPE = new ActionKey<>("KeyCloudThreatType");
    ActionKey<String> CLOUD_CATEGORY_TYPE = new ActionKey<>("KeyCloudCategoryType");
    ActionKey<Integer> CLOUD_QUERY_RESULT = new ActionKey<>("KeyCloudQueryResult");
    ActionKey<ContentValues> CACHE_VALUES = new ActionKey<>("KeyCacheValues");
    ActionKey<ScanRecord> SCAN_RECORD = new ActionKey<>("KeyScanRecord");
    ActionKey<Long> SCAN_COST = new ActionKey<>("KeyScanCost");

    // Billing and origin facts of a scanned package, as the cloud result writes them: the billing
    // flag is bit 0 of the reputation ("1" marks a billing app); for a billing app flagged as a
    // fake of another (origin -1) the cloud threat fields name the original app and its URLs.
    ActionKey<String> BILLING_FLAG_KEY = new ActionKey<>("KeyRepSha1");
    ActionKey<Integer> ORIGIN_TYPE_KEY = new ActionKey<>("KeyCloudQueryResult", 0);
    ActionKey<String> ORIGIN_LABEL_KEY = new ActionKey<>("KeyCloudThreatName");
    ActionKey<String> ORIGIN_URL_KEY = new ActionKey<>("KeyCloudThreatType");
    ActionKey<String> ORIGIN_URL_WEB_KEY = new ActionKey<>("KeyCloudCategoryType");
}
