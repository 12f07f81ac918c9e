/*
 * Stand-in for the au ID sign-in SDK's OidcManager: runs one au ID sign-in in the browser. It
 * builds the authorization URL with the tree's OidcOptions, opens it through the tree's
 * OidcCustomTabsActivity, checks the redirect's state and keeps its authorization code for the
 * token request (session.AppVerifier), and reports to the callback once.
 */
package com.lanretix.android.lola.client.oidc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import logging.LogUtil2;
import result.ConnectionMode;
import result.ErrorCode;
import result.OidcCheckResult;

public class OidcManager {
    private static final OidcManager instance = new OidcManager();

    /**
     * The token endpoint of each environment, where the authorization code is exchanged.
     */
    static final String TOKEN_ENDPOINT = "https://auth.service.example/net/id/hny_oidc_rt_net/token";

    public enum AuthenticationState {
        NOT_EXECUTING, BEFORE_DISPLAYING_BROWSER, DISPLAYING_BROWSER, CANCELING
    }

    public enum ResumeState {
        INIT, WAIT_CANCEL
    }

    /**
     * Gets the redirect URI of a finished sign-in (a), or its error (b).
     */
    public interface b_2 {
        void a(Uri uri);

        void b(c_2 error);
    }

    /**
     * A sign-in error: its result, the error and its description.
     */
    public static class c_2 {
        public final OidcCheckResult a;
        public final String b;
        public final String c;

        public c_2(OidcCheckResult a, String b, String c) {
            this.a = a;
            this.b = b;
            this.c = c;
        }
    }

    public final Object mLockAuthenticationState = new Object();
    public final Object mLockPrepare = new Object();

    private AuthenticationState authenticationState = AuthenticationState.NOT_EXECUTING;
    private ResumeState resumeState = ResumeState.INIT;
    private Boolean isPrepared = Boolean.FALSE;
    private OidcAuthSession session;
    private String clientId;
    private b_2 callback;
    private String authorizationCode;

    public static OidcManager getInstance() {
        return instance;
    }

    public AuthenticationState getAuthenticationState() {
        return authenticationState;
    }

    public void setAuthenticationState(AuthenticationState state) {
        authenticationState = state;
    }

    public synchronized ResumeState getResumeState() {
        return resumeState;
    }

    public synchronized void setResumeState(ResumeState state) {
        resumeState = state;
    }

    public void setIsPrepared(Boolean prepared) {
        isPrepared = prepared;
    }

    public synchronized OidcAuthSession getOidcParam() {
        return session;
    }

    /**
     * Builds the authorization URL and opens it. The result comes to callback once the redirect
     * arrives, the user leaves, or opening fails.
     */
    public void startAuthentication(Activity activity, String clientId, i_2.b_2 params, b_2 callback, Object extra) {
        LogUtil2.logEntry("");
        OidcOptions.OidcAuthParams authParams = new OidcOptions.OidcAuthParams();
        OidcParamUtils.copyParams(params == null ? null : params.config, authParams);
        authParams.environment = params == null ? "release" : params.environment;
        authParams.hostPrefix = "";
        authParams.pathSuffix = "";
        OidcOptions.AuthUrlResult result;
        synchronized (this) {
            this.clientId = clientId;
            this.callback = callback;
            this.authorizationCode = null;
            this.resumeState = ResumeState.INIT;
            session = new OidcAuthSession(activity, authParams);
            result = session.buildAuthUrlWithRequestObject(clientId, 0);
            session.endpointUrl = TOKEN_ENDPOINT;
        }
        if (result.status.getCode() != ConnectionMode.SUCCESS.getCode() || activity == null) {
            fail(result.status, "invalid_request", "authorization URL not built");
            return;
        }
        synchronized (mLockAuthenticationState) {
            authenticationState = AuthenticationState.DISPLAYING_BROWSER;
        }
        Intent intent = new Intent(activity, OidcCustomTabsActivity.class);
        intent.putExtra("com.lanretix.android.lola.oidcAuthenticationUrl", result.url);
        activity.startActivity(intent);
        LogUtil2.logExit("");
    }

    /**
     * The redirect arrived: its state must be the one sent, and it must carry a code.
     */
    public void finishAuthentication(Uri uri) {
        OidcAuthSession current = getOidcParam();
        if (uri == null || current == null) {
            fail(ConnectionMode.INTERNAL_ERROR, "invalid_response", "no redirect");
            return;
        }
        String error = uri.getQueryParameter("error");
        if (error != null) {
            fail(ConnectionMode.INTERNAL_ERROR, error, uri.getQueryParameter("error_description"));
            return;
        }
        String code = uri.getQueryParameter("code");
        if (!current.matchesState(uri.getQueryParameter("state")) || code == null || code.isEmpty()) {
            fail(ConnectionMode.INTERNAL_ERROR, "invalid_response", "state or code does not match");
            return;
        }
        b_2 target;
        synchronized (this) {
            authorizationCode = code;
            target = callback;
            callback = null;
        }
        if (target != null) {
            target.a(uri);
        }
    }

    /**
     * The authorization code of the finished sign-in, given once.
     */
    public synchronized String takeAuthorizationCode() {
        String code = authorizationCode;
        authorizationCode = null;
        return code;
    }

    public synchronized String getClientId() {
        return clientId;
    }

    public void cancelAuthentication() {
        synchronized (mLockAuthenticationState) {
            if (authenticationState != AuthenticationState.NOT_EXECUTING) {
                authenticationState = AuthenticationState.CANCELING;
            }
        }
        fail(ConnectionMode.CANCELED, "access_denied", "canceled");
    }

    public void lunchCustomTabsFailed() {
        fail(ConnectionMode.CANCELED, "browser", "custom tabs not launched");
    }

    public void ConfigOnForegroundCallbackFailed() {
        fail(ConnectionMode.INTERNAL_ERROR, "browser", "foreground callback not set");
    }

    public void retryFailed(ErrorCode code) {
        fail(code instanceof OidcCheckResult ? (OidcCheckResult) code : ConnectionMode.INTERNAL_ERROR,
                "retry", "retry URL not built");
    }

    /**
     * The stand-in's sign-in page asks for no retry.
     */
    public boolean isRetryRequired(Uri uri) {
        return false;
    }

    public OidcOptions.AuthUrlResult getOidcAuthzAuReqRetryUrl(Uri uri) {
        OidcAuthSession current = getOidcParam();
        if (current == null) {
            return new OidcOptions.AuthUrlResult(ConnectionMode.INTERNAL_ERROR, null);
        }
        return current.buildAuthUrlWithRequestObject(getClientId(), 0);
    }

    /**
     * No custom tabs session callback is registered, so the tab opens without one.
     */
    public boolean isOnForegroundCallbackRegistered() {
        return false;
    }

    public void onForegroundChange(boolean foreground) {
        LogUtil2.logInfo("browser foreground=" + foreground);
    }

    /**
     * Forgets the sign-in in progress: its session, request values and code.
     */
    public synchronized void deleteData() {
        if (session != null) {
            session.clearSession();
            session.clearRequest();
        }
        session = null;
        authorizationCode = null;
    }

    private void fail(ErrorCode status, String error, String description) {
        b_2 target;
        synchronized (this) {
            target = callback;
            callback = null;
        }
        if (target != null) {
            OidcCheckResult result = status instanceof OidcCheckResult ? (OidcCheckResult) status : ConnectionMode.INTERNAL_ERROR;
            target.b(new c_2(result, error, description));
        }
    }
}
