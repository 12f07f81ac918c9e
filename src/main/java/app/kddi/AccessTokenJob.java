/*
 * Requests an API access token by POSTing the app key and the decrypted app secret as JSON, then
 * keeps the returned access token and token secret key for the caller to read. It overrides the
 * BaseApiJob body and response hooks. Failures are recorded rather than thrown, so a caller such
 * as TrialSeatJob runs the job and checks getErrorCode before it uses the token.
 */
package app.kddi;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.pelsavio.tmmssuite.encrypt.AesCrypto;
import com.pelsavio.tmmssuite.service.LogUtil;
import com.pelsavio.tmmssuite.service.ServiceConfig;
import com.pelsavio.tmmssuite.service.ServiceErrorException;

import javax.crypto.BadPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

import resources.ResourceIds;

public class AccessTokenJob extends BaseApiJob {

    private static final String TAG = LogUtil.getLogTag(AccessTokenJob.class);

    private String accessToken;
    private String tokenSecretKey;
    /**
     * Zero means no failure. handleUnrecoverableError sets it to the failing code, and
     * TrialSeatJob treats any value above zero as a failure.
     */
    private int errorCode = 0;

    public AccessTokenJob(@NonNull Context context) {
        super(context,false, null, null,
                "/v2/api_auth.access_token",
                ServiceConfig.getGenOmegaTokenJobId());
        method = SupportedMethods.HTTP_POST;
    }

    @Override
    protected String buildRequestBody() throws ServiceErrorException, JSONException {
        JSONObject requestBody = new JSONObject();
        String requestAppSecret;

        // The app secret resource is stored encrypted
        try {
            requestAppSecret = AesCrypto.decrypt("FREE_TRIAL", context.getString(ResourceIds.appSecret));
        } catch (BadPaddingException e) {
            // A padding failure means the stored value could not be decrypted, and it is reported
            // as service error 2001 instead of sending a wrong secret.
            throw new ServiceErrorException(2001);
        }

        requestBody.put("app_key", context.getString(ResourceIds.appKey));
        requestBody.put("app_secret", requestAppSecret);
        Log.d(TAG, "Make access token api request with omega request id: " + requestId);
        return requestBody.toString();
    }

    @Override
    protected String parseResponse(String responseBody) throws JSONException {
        JSONObject jsonObject = new JSONObject(responseBody);
        // getString throws JSONException if either key is missing, so both fields are set or
        // parsing fails.
        accessToken = jsonObject.getString("access_token");
        tokenSecretKey = jsonObject.getString("token_secret_key");
        return accessToken;
    }

    @Override
    protected void handleRecoverableError(int code) {
        // Retryable codes get no separate handling here and are recorded the same way as
        // unrecoverable ones.
        handleUnrecoverableError(code);
    }

    @Override
    protected void handleUnrecoverableError(int code) {
        Log.e(TAG, "Access token request failed by error code: " + code + ", request id: " + requestId);
        errorCode = code;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getTokenSecretKey() {
        return tokenSecretKey;
    }
}
