/*
 * Builds OIDC authorization URLs using PKCE and keeps the values that a later state check needs. A
 * caller sets activity and params, then calls buildAuthUrl or buildAuthUrlWithRequestObject. Each
 * of these fills defaults for empty parameters, creates a random state, a nonce when none is
 * given, and a code verifier with its SHA-256 challenge. It stores state, codeVerifier and
 * redirectUri in the fields and returns the URL inside an AuthUrlResult. matchesState later
 * compares a returned state with the stored one; clearSession and clearRequest reset their two
 * groups of fields independently.
 */
package com.lanretix.android.lola.client.oidc;

import android.app.Activity;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import result.ConnectionMode;
import result.ErrorCode;
import verifier.AppVerifier;
import logging.AppConfig;
import logging.LogUtil2;

import com.lanretix.android.lola.secure.RequestObjectParam;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * OidcManager用オブジェクト
 */
public class OidcOptions {

    /**
     * Per-request values that clearRequest nulls; OidcParamUtils.checkParams reports PARAM_ERROR
     * unless all three are non-empty.
     */
    public String endpointUrl;
    public String codeVerifier;
    public String redirectUri;
    /**
     * Session values that clearSession nulls; params must be non-null before any build method
     * runs, since each reads its fields directly.
     */
    Activity activity;
    OidcAuthParams params;
    public String state;

    OidcOptions() {
    }

    OidcOptions(Activity activity, OidcAuthParams params) {
        this.activity = activity;
        this.params = params;
    }

    /**
     * Computes the S256 challenge: SHA-256 over the verifier's ISO-8859-1 bytes, encoded as
     * URL-safe Base64 without padding or wrapping, so the 32-byte digest always becomes 43
     * characters. It returns null if the algorithm or charset is unavailable, and callers turn
     * that into INTERNAL_ERROR or an empty assertion.
     */
    private static String sha256Base64(String value) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(value.getBytes("ISO_8859_1"));
            byte[] digestBytes = messageDigest.digest();
            return Base64.encodeToString(digestBytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        }
        catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            LogUtil2.logError(e.getMessage());
            return null;
        }
    }

    /**
     * 64 random bytes encode to 86 characters (21 full three-byte groups give 84, and the last
     * byte adds 2), drawn only from A-Z, a-z, 0-9, '-' and '_'.
     */
    private String generateCodeVerifier() {
        byte[] buf = new byte[64];
        SecureRandom sr = new SecureRandom();
        sr.nextBytes(buf);

        return Base64.encodeToString(buf, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Callers pass 128, which gives 171 characters (42 groups give 168, and the last 2 bytes add
     * 3); a new SecureRandom is made on every call.
     */
    private String randomBase64(int num) {
        byte[] buf = new byte[num];
        SecureRandom sr = new SecureRandom();
        sr.nextBytes(buf);

        return Base64.encodeToString(buf, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    void clearSession() {
        LogUtil2.logEntry("");
        activity = null;
        params = null;
        state = null;
        LogUtil2.logExit("");
    }

    void clearRequest() {
        LogUtil2.logEntry("");
        endpointUrl = null;
        codeVerifier = null;
        redirectUri = null;
        LogUtil2.logExit("");
    }

    AuthUrlResult buildAuthUrl(String clientId) {
        OidcAuthParams params = this.params;
        // Each optional value falls back to a built-in default when AppConfig.isNotEmpty rejects
        // it; an empty maxAge stays empty and later leaves max_age out.
        final String prompt = AppConfig.isNotEmpty(params.prompt)
                ? params.prompt
                : "select_account";
        // The default redirect URI wraps a fixed host and path with hostPrefix and pathSuffix;
        // this raw, unencoded value is the one stored in this.redirectUri.
        final String redirectUri = AppConfig.isNotEmpty(params.redirectUri)
                ? params.redirectUri
                : "https://" + params.hostPrefix + "links.service.example/net/lola/hny_rt_lola/" + params.pathSuffix;
        final String scope = AppConfig.isNotEmpty(params.scope)
                ? params.scope
                : "openid";
        final String cocoaParam = AppConfig.isNotEmpty(params.cocoaParam)
                ? params.cocoaParam
                : "atloginseqoff_true mquery=OFF";
        final String maxAge = AppConfig.isNotEmpty(params.maxAge)
                ? params.maxAge
                : "";

        String state;
        // Each call makes a fresh state, while a nonce supplied in params is reused exactly as
        // given.
        state = this.randomBase64(128);
        if (!AppConfig.isNotEmpty(state)) {
            LogUtil2.logExit("state invalid");
            return new AuthUrlResult(ConnectionMode.INTERNAL_ERROR, null);
        }

        String nonce;
        if (AppConfig.isNotEmpty(params.nonce)) {
            nonce = params.nonce;
        } else {
            nonce = this.randomBase64(128);
            if (!AppConfig.isNotEmpty(nonce)) {
                LogUtil2.logExit("nonce invalid");
                return new AuthUrlResult(ConnectionMode.INTERNAL_ERROR, null);
            }
        }

        String codeVerifier = this.generateCodeVerifier();
        if (!AppConfig.isNotEmpty(codeVerifier)) {
            LogUtil2.logExit("codeVerifier invalid");
            return new AuthUrlResult(ConnectionMode.INTERNAL_ERROR, null);
        }

        String codeChallenge = sha256Base64(codeVerifier);
        if (!AppConfig.isNotEmpty(codeChallenge)) {
            LogUtil2.logExit("codeChallenge invalid");
            return new AuthUrlResult(ConnectionMode.INTERNAL_ERROR, null);
        }

        // The fields are overwritten before the endpoint lookup, so an INTERNAL_ERROR returned
        // further down still leaves the new state and verifier stored.
        this.state = state;
        this.codeVerifier = codeVerifier;
        this.redirectUri = redirectUri;

        String baseUrl = params.baseUrl;
        String lastChar = baseUrl.substring(baseUrl.length() - 1);
        if (!(lastChar.equals("?") || lastChar.equals("&"))) {
            if (baseUrl.contains("?")) {
                baseUrl += "&";
            } else {
                baseUrl += "?";
            }
        }

        // The values are joined unencoded, starting with '&' because they follow the endpoint
        // URL's existing query. The whole string is then encoded once as the targeturl value, so
        // the spaces in the default cocoa_param become '+' and '=' becomes %3D.
        String parameters = "&response_type=code&client_id=" + clientId
                + "&redirect_uri=" + redirectUri
                + "&scope=" + scope
                + "&state=" + state
                + "&prompt=" + prompt
                + "&code_challenge=" + codeChallenge
                + "&code_challenge_method=S256"
                + "&nonce=" + nonce
                + "&cocoa_param=" + cocoaParam;

        if (AppConfig.isNotEmpty(maxAge)) {
            parameters += ("&max_age=" + maxAge);
        }

        Object defaultUri = AppConfig.getServerValue(OidcEndpoints.authUrls, params.environment);

        if (null == defaultUri) {
            LogUtil2.logExit("");
            return new AuthUrlResult(ConnectionMode.INTERNAL_ERROR, null);
        }

        final String reqUrl;
        try {
            reqUrl = baseUrl
                    + "targeturl="
                    + URLEncoder.encode(defaultUri + parameters, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtil2.logExit(e.getMessage());
            return new AuthUrlResult(ConnectionMode.INTERNAL_ERROR, null);
        }

        LogUtil2.logInfo("state=" + this.state + " nonce=" + nonce);
        LogUtil2.logExit("url=" + reqUrl);
        return new AuthUrlResult(ConnectionMode.SUCCESS, reqUrl);
    }

    /**
     * Builds the URL directly on the environment endpoint, without baseUrl or targeturl, encodes
     * each value separately, and may append a request object from AppVerifier; skipFlags goes to
     * createRequestObject unchanged.
     */
    AuthUrlResult buildAuthUrlWithRequestObject(String clientId, int skipFlags) {
        LogUtil2.logEntry("");

        final String prompt = AppConfig.isNotEmpty(params.prompt)
                ? params.prompt
                : "select_account";
        final String redirectUri = AppConfig.isNotEmpty(params.redirectUri)
                ? params.redirectUri
                : "https://" + params.hostPrefix + "links.service.example/net/lola/hny_rt_lola/" + params.pathSuffix;
        final String scope = AppConfig.isNotEmpty(params.scope)
                ? params.scope
                : "openid";
        final String cocoaParam = AppConfig.isNotEmpty(params.cocoaParam)
                ? params.cocoaParam
                : "atloginseqoff_true mquery=OFF";
        final String maxAge;
        if (AppConfig.isNotEmpty(params.maxAge)) {
            maxAge = params.maxAge;
        } else {
            maxAge = "";
        }
        final String state = this.randomBase64(128);
        if (!AppConfig.isNotEmpty(state)) {
            LogUtil2.logExit("state invalid");
            return new AuthUrlResult(ConnectionMode.INTERNAL_ERROR, null);
        }
        final String nonce;
        if (AppConfig.isNotEmpty(params.nonce)) {
            nonce = params.nonce;
        } else {
            nonce = this.randomBase64(128);
            if (!AppConfig.isNotEmpty(nonce)) {
                LogUtil2.logExit("nonce invalid");
                return new AuthUrlResult(ConnectionMode.INTERNAL_ERROR, null);
            }
        }
        final String codeVerifier = this.generateCodeVerifier();
        if (!AppConfig.isNotEmpty(codeVerifier)) {
            LogUtil2.logExit("codeVerifier invalid");
            return new AuthUrlResult(ConnectionMode.INTERNAL_ERROR, null);
        }
        final String codeChallenge = sha256Base64(codeVerifier);
        if (!AppConfig.isNotEmpty(codeChallenge)) {
            LogUtil2.logExit("codeChallenge invalid");
            return new AuthUrlResult(ConnectionMode.INTERNAL_ERROR, null);
        }

        final String codeChallengeMethod = "S256";

        String requestObject = "";
        // The request object is built from the raw redirectUri, state and challenge. A
        // VERIFIER_ERROR result aborts with that status, while any other result with an empty
        // requestObject just leaves the request parameter out.
        if (params.useRequestObject) {
            RequestObjectParam reqParam = new RequestObjectParam(
                    redirectUri,
                    state,
                    codeChallenge,
                    codeChallengeMethod);

            AppVerifier.RequestObjectResponse authRes = AppVerifier.getInstance().createRequestObject(reqParam, skipFlags);
            if (ConnectionMode.VERIFIER_ERROR.getCode() == authRes.result.getCode()) {
                return new AuthUrlResult(authRes.result, null);
            }
            if (AppConfig.isNotEmpty(authRes.requestObject)) {
                requestObject = authRes.requestObject;
            }
        }


        final String onClientId;
        final String onPrompt;
        final String onRedirectUri;
        final String onScope;
        final String onCocoaParam;
        final String onMaxAge;
        final String onNonce;
        try {
            // state and codeChallenge are left unencoded because their Base64url characters pass
            // through URLEncoder unchanged; the request object is appended as returned.
            onClientId = URLEncoder.encode(clientId, "UTF-8");
            onPrompt = URLEncoder.encode(prompt, "UTF-8");
            onRedirectUri = URLEncoder.encode(redirectUri, "UTF-8");
            onScope = URLEncoder.encode(scope, "UTF-8");
            onCocoaParam = URLEncoder.encode(cocoaParam, "UTF-8");
            if (AppConfig.isNotEmpty(maxAge)) {
                onMaxAge = URLEncoder.encode(params.maxAge, "UTF-8");
            } else {
                onMaxAge = maxAge;
            }
            onNonce = URLEncoder.encode(nonce, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtil2.logExit(e.getMessage());
            return new AuthUrlResult(ConnectionMode.INTERNAL_ERROR, null);
        }

        this.state = state;
        this.codeVerifier = codeVerifier;
        // Here the stored redirectUri is the URL-encoded form, whereas buildAuthUrl stores the raw
        // one.
        this.redirectUri = onRedirectUri;

        Object defaultUri = AppConfig.getServerValue(OidcEndpoints.authUrls, params.environment);
        if (null == defaultUri) {
            LogUtil2.logExit("");
            return new AuthUrlResult(ConnectionMode.INTERNAL_ERROR, null);
        }
        LogUtil2.logInfo("defaultURI=" + defaultUri);

        // Parameters start with '&' because the endpoint already has a query string; max_age and
        // request are added only when non-empty.
        String reqUrl = defaultUri +
                "&response_type=code" +
                "&client_id=" + onClientId +
                "&redirect_uri=" + onRedirectUri +
                "&scope=" + onScope +
                "&state=" + state +
                "&prompt=" + onPrompt +
                "&code_challenge=" + codeChallenge +
                "&code_challenge_method=" + codeChallengeMethod +
                "&nonce=" + onNonce +
                "&cocoa_param=" + onCocoaParam;

        if (AppConfig.isNotEmpty(maxAge)) {
            reqUrl += ("&max_age=" + onMaxAge);
        }
        if (AppConfig.isNotEmpty(requestObject)) {
            reqUrl += ("&request=" + requestObject);
        }

        LogUtil2.logInfo("state=" + state + " nonce=" + onNonce);
        LogUtil2.logExit("url=" + reqUrl);

        return new AuthUrlResult(ConnectionMode.SUCCESS, reqUrl);
    }

    /**
     * Generates its own state, verifier and challenge only to feed createRequestObject and stores
     * none of them in the fields. It returns an empty string if generation fails, otherwise
     * AppVerifier's requestObject whatever result code came with it.
     */
    String buildAssertion(int skipFlags) {
        LogUtil2.logEntry("");

        OidcAuthParams params = this.params;
        final String redirectUri = AppConfig.isNotEmpty(params.redirectUri)
                ? params.redirectUri
                : "https://" + params.hostPrefix + "links.service.example/net/lola/hny_rt_lola/" + params.pathSuffix;

        final String state = this.randomBase64(128);
        if (!AppConfig.isNotEmpty(state)) {
            LogUtil2.logExit("state invalid");
            return "";
        }
        final String codeVerifier = this.generateCodeVerifier();
        if (!AppConfig.isNotEmpty(codeVerifier)) {
            LogUtil2.logExit("codeVerifier invalid");
            return "";
        }
        final String codeChallenge = sha256Base64(codeVerifier);
        if (!AppConfig.isNotEmpty(codeChallenge)) {
            LogUtil2.logExit("codeChallenge invalid");
            return "";
        }

        final String codeChallengeMethod = "S256";

        RequestObjectParam reqParam = new RequestObjectParam(
                redirectUri,
                state,
                codeChallenge,
                codeChallengeMethod);

        AppVerifier appVerifier = AppVerifier.getInstance();
        AppVerifier.RequestObjectResponse authRes = appVerifier.createRequestObject(reqParam, skipFlags);
        String assertion = authRes.requestObject;

        LogUtil2.logExit("assertion=" + assertion);
        return assertion;
    }

    /**
     * A null or empty response state never matches; after clearSession the stored state is null,
     * so equals gives false for every input.
     */
    boolean matchesState(String responseState) {
        if (!AppConfig.isNotEmpty(responseState)) {
            return false;
        }
        return responseState.equals(this.state);
    }

    /**
     * Caller inputs for the builders; OidcParamUtils.copyParams fills prompt through
     * useRequestObject, where empty strings select the builders' defaults.
     */
    public static class OidcAuthParams {
        public String prompt;
        public String cocoaParam;
        public String scope;
        public String redirectUri;
        public String nonce;
        public String maxAge;
        public boolean useRequestObject;
        public String baseUrl;
        public String environment;
        public String hostPrefix;
        public String pathSuffix;
    }

    /**
     * status holds a ConnectionMode outcome; url is non-null only with SUCCESS in the builders
     * above.
     */
    public static class AuthUrlResult {
        public ErrorCode status;
        public String url;

        AuthUrlResult(@NonNull ErrorCode status, @Nullable String url) {
            super();
            this.status = status;
            this.url = url;
        }
    }
}
