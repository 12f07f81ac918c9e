/*
 * Copies SDK request settings into OidcOptions.OidcAuthParams and checks that the shared
 * OidcOptions held by OidcManager has its request values set. out must be non-null in copyParams.
 */
package com.lanretix.android.lola.client.oidc;

import result.ConnectionMode;
import result.OidcCheckResult;
import logging.AppConfig;
import logging.LogUtil2;
import sdk.SdkParams;

public class OidcParamUtils {

    public static void copyParams(SdkParams.RequestConfig in, OidcOptions.OidcAuthParams out) {
        LogUtil2.logEntry("");

        // A null config gives empty strings, so every builder default applies, and the request
        // object stays enabled.
        if (null == in) {
            out.prompt = "";
            out.cocoaParam = "";
            out.scope = "";
            out.redirectUri = "";
            out.nonce = "";
            out.maxAge = "";
            out.useRequestObject = true;
            LogUtil2.logExit("in = null");
            return;
        }

        out.prompt = AppConfig.isNotEmpty(in.name) ? in.name : "";
        // A given version follows the default cocoa value: for example v2 gives
        // 'atloginseqoff_true mquery=OFF v2'. Without it the field is empty and the builders use
        // the default alone.
        out.cocoaParam = AppConfig.isNotEmpty(in.version) ? "atloginseqoff_true mquery=OFF " + in.version : "";
        out.scope = AppConfig.isNotEmpty(in.path) ? in.path : "";
        out.redirectUri = AppConfig.isNotEmpty(in.dir) ? in.dir : "";
        out.nonce = AppConfig.isNotEmpty(in.key) ? in.key : "";
        out.maxAge = AppConfig.isNotEmpty(in.extra) ? in.extra : "";
        out.useRequestObject = in.enabled;

        LogUtil2.logExit("");
    }

    public static OidcCheckResult checkParams(SdkParams.RequestParams requestParams) {
        LogUtil2.logEntry("");
        final OidcOptions params = OidcManager.getInstance().getOidcParam();
        // PARAM_ERROR is returned when OidcManager holds no options or when any of endpointUrl,
        // codeVerifier or redirectUri is empty, for example after clearRequest.
        if (null == params || !AppConfig.isNotEmpty(params.endpointUrl) || !AppConfig.isNotEmpty(params.codeVerifier) || !AppConfig.isNotEmpty(params.redirectUri)) {
            LogUtil2.logExit("param is null Error");
            return ConnectionMode.PARAM_ERROR;
        }
        LogUtil2.logExit("param is null NoError");
        return ConnectionMode.NO_ERROR;
    }
}
