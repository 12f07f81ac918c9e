/*
 * Stand-in for the au ID sign-in SDK's verifier.AppVerifier, which signs request objects with the
 * app's key. The stand-in has no key: it gives the request parameters as an unsigned JWT
 * ("alg":"none"), base64url-encoded.
 */
package verifier;

import android.util.Base64;

import com.lanretix.android.lola.secure.RequestObjectParam;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import result.ConnectionMode;
import result.ErrorCode;

public class AppVerifier {
    private static final AppVerifier instance = new AppVerifier();

    public static class RequestObjectResponse {
        public ErrorCode result;
        public String requestObject;

        RequestObjectResponse(ErrorCode result, String requestObject) {
            this.result = result;
            this.requestObject = requestObject;
        }
    }

    public static AppVerifier getInstance() {
        return instance;
    }

    public RequestObjectResponse createRequestObject(RequestObjectParam param, int skipFlags) {
        if (param == null) {
            return new RequestObjectResponse(ConnectionMode.VERIFIER_ERROR, "");
        }
        try {
            JSONObject claims = new JSONObject()
                    .put("redirect_uri", param.redirectUri)
                    .put("state", param.state)
                    .put("code_challenge", param.codeChallenge)
                    .put("code_challenge_method", param.codeChallengeMethod);
            String header = encode("{\"alg\":\"none\"}");
            return new RequestObjectResponse(ConnectionMode.SUCCESS, header + "." + encode(claims.toString()) + ".");
        } catch (JSONException e) {
            return new RequestObjectResponse(ConnectionMode.VERIFIER_ERROR, "");
        }
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
