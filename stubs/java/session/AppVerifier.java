/*
 * Stand-in for the au ID sign-in SDK's session.AppVerifier and its sign-in server: keeps the
 * sign-in session on the device. The token request exchanges the authorization code that
 * OidcManager kept from the redirect; the stand-in issues the tokens itself (random values, one
 * hour), keeps the refresh token, and refreshes while one is kept. Clearing or removing the
 * account drops them.
 */
package session;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.lanretix.android.lola.client.oidc.OidcManager;

import java.security.SecureRandom;

import image.ImageLoaderFacade.ResourceRecord;
import result.ConnectionMode;
import result.OidcCheckResult;

public class AppVerifier {
    private static final AppVerifier instance = new AppVerifier();
    private static final long EXPIRES_IN_SECONDS = 3600;

    private SharedPreferences store;
    private String clientId;

    /**
     * The outcome of a token request and, on success, its tokens.
     */
    public static class SessionRecord {
        public final OidcCheckResult result;
        public final String detail;
        public final SessionResultData data;

        SessionRecord(OidcCheckResult result, String detail, SessionResultData data) {
            this.result = result;
            this.detail = detail;
            this.data = data;
        }
    }

    /**
     * value: access token, detail: its lifetime in seconds, extra: id token, info: au one token,
     * payload: au one URL.
     */
    public static class SessionResultData {
        public final String value;
        public final long detail;
        public final String extra;
        public final String info;
        public final String payload;

        SessionResultData(String value, long detail, String extra, String info, String payload) {
            this.value = value;
            this.detail = detail;
            this.extra = extra;
            this.info = info;
            this.payload = payload;
        }
    }

    public static AppVerifier getInstance() {
        return instance;
    }

    public synchronized OidcCheckResult initialize(Context context, String clientId, String environment, String version) {
        if (context == null || clientId == null || clientId.isEmpty()) {
            return ConnectionMode.PARAM_ERROR;
        }
        this.clientId = clientId;
        this.store = context.getSharedPreferences("lola_session", Context.MODE_PRIVATE);
        return ConnectionMode.OK;
    }

    /**
     * Exchanges the sign-in's authorization code for tokens.
     */
    public synchronized SessionRecord runOptionRequest() {
        if (store == null) {
            return new SessionRecord(ConnectionMode.NOT_INITIALIZED, "not initialized", null);
        }
        String code = OidcManager.getInstance().takeAuthorizationCode();
        if (code == null || code.isEmpty()) {
            return new SessionRecord(ConnectionMode.INTERNAL_ERROR, "no authorization code", null);
        }
        store.edit().putString("refresh_token", randomToken()).commit();
        return new SessionRecord(ConnectionMode.SUCCESS, "", issueTokens());
    }

    public synchronized SessionRecord refresh() {
        if (!isAuthenticated()) {
            return new SessionRecord(ConnectionMode.NO_REFRESH_TOKEN, "no refresh token", null);
        }
        return new SessionRecord(ConnectionMode.SUCCESS, "", issueTokens());
    }

    /**
     * A refresh token is kept.
     */
    public synchronized boolean isAuthenticated() {
        return store != null && store.getString("refresh_token", null) != null;
    }

    public synchronized OidcCheckResult clearData() {
        if (store == null) {
            return ConnectionMode.NOT_INITIALIZED;
        }
        store.edit().clear().commit();
        return ConnectionMode.OK;
    }

    public synchronized OidcCheckResult removeAccount(String aid) {
        return clearData();
    }

    /**
     * The client id and whether a session is kept.
     */
    public synchronized ResourceRecord getStatus() {
        if (store == null) {
            return new ResourceRecord(null, ConnectionMode.NOT_INITIALIZED.createResult("09"));
        }
        return new ResourceRecord(isAuthenticated() ? clientId : null, ConnectionMode.OK.createResult("09"));
    }

    private SessionResultData issueTokens() {
        String idToken = randomToken();
        store.edit().putString("id_token", idToken).commit();
        return new SessionResultData(randomToken(), EXPIRES_IN_SECONDS, idToken, randomToken(), "");
    }

    private static String randomToken() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
