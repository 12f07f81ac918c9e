package app.login;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanretix.android.lola.client.oidc.i_2;
import com.pelsavio.tmmssuite.service.LicensePreferences;

import app.oidc.login.LoginController;
import image.ImageLoaderFacade;
import image.ImageLoaderFacade.ResourceRecord;
import image.ImageLoaderFacade.ResultInfo;
import sdk.SdkParams;

/**
 * The au ID login client that ImageLoaderFacade wraps: it drives the sign-in session through
 * LoginController and keeps the id token the app stores on the device (LicensePreferences).
 * Codes: 0 success, 1000 not initialised.
 */
public class LoginClient {
    private static final LoginClient instance = new LoginClient();
    private static final String ENVIRONMENT = "release";

    private final LoginController controller = LoginController.getInstance();
    private Context appContext;
    private String clientId;

    public static LoginClient getInstance() {
        return instance;
    }

    private static ResultInfo ok() {
        return new ResultInfo(0, "");
    }

    private static ResultInfo notInitialized() {
        return new ResultInfo(1000, "not initialized");
    }

    /**
     * Sets up the sign-in session for the client id.
     */
    public synchronized ResultInfo initialize(@NonNull Context context, @NonNull String clientId) {
        ResultInfo result = controller.initialize(context, clientId, ENVIRONMENT, "1");
        if (result.getCode() == 0) {
            this.appContext = context.getApplicationContext();
            this.clientId = clientId;
        }
        return result;
    }

    /**
     * Ends the current session: drops the sign-in data the session keeps.
     */
    public ResultInfo getCurrentSession() {
        if (appContext == null) {
            throw new IllegalStateException("deleteData(): Not initialized");
        }
        return controller.clearSession();
    }

    /**
     * Opens the au ID sign-in page; the redirect comes to the callback.
     */
    public ResultInfo login(@NonNull Activity activity, @Nullable ImageLoaderFacade.RequestConfig config,
                            @NonNull ImageLoaderFacade.Callback callback,
                            @Nullable ImageLoaderFacade.ExtraOptions options) {
        if (appContext == null) {
            throw new IllegalStateException("requestAuthentication(): Not initialized");
        }
        SdkParams.RequestConfig sdkConfig = null;
        if (config != null) {
            sdkConfig = new SdkParams.RequestConfig();
            sdkConfig.name = config.name;
            sdkConfig.version = config.version;
            sdkConfig.path = config.path;
            sdkConfig.dir = config.dir;
            sdkConfig.key = config.key;
            sdkConfig.extra = config.extra;
            sdkConfig.enabled = config.enabled;
        }
        return controller.authenticate(activity, clientId, new i_2.b_2(sdkConfig, ENVIRONMENT), callback, options);
    }

    /**
     * Exchanges the finished sign-in for tokens, given to the listener.
     */
    public ResultInfo fetchToken(@Nullable ImageLoaderFacade.RequestParams params,
                                 @NonNull ImageLoaderFacade.ResultListener listener) {
        if (appContext == null) {
            throw new IllegalStateException("getAuthToken(): Not initialized");
        }
        return controller.startWithOption(params, listener);
    }

    public ResultInfo refreshSession(@NonNull ImageLoaderFacade.ResultListener listener) {
        if (appContext == null) {
            throw new IllegalStateException("refreshAuthToken(): Not initialized");
        }
        return controller.startSilentRefresh(listener);
    }

    /**
     * The session keeps a refresh token.
     */
    public boolean isLoggedIn() {
        if (appContext == null) {
            throw new IllegalStateException("refreshTokenExists(): Not initialized");
        }
        return controller.isAuthenticated();
    }

    /**
     * Stores the id token on the device; an empty one clears it.
     */
    public synchronized ResultInfo sendRequestData(@NonNull String idToken) {
        if (appContext == null) {
            return notInitialized();
        }
        LicensePreferences.getInstance(appContext).setLoginIdToken(idToken);
        return ok();
    }

    /**
     * The id token stored on the device, with the result of reading it.
     */
    public synchronized ResourceRecord logout() {
        if (appContext == null) {
            return new ResourceRecord(null, notInitialized());
        }
        String idToken = LicensePreferences.getInstance(appContext).getLoginIdToken();
        return new ResourceRecord(idToken.isEmpty() ? null : idToken, ok());
    }

    /**
     * Where the sign-in button images are read from.
     */
    public ImageLoaderFacade.LocalImageSource getClientInfo() {
        if (appContext == null) {
            throw new IllegalStateException("getImageButton(): Not initialized");
        }
        return controller.lookupAccount(appContext, ENVIRONMENT);
    }
}
