package app.kddi;

import android.util.Base64;

import com.pelsavio.tmmssuite.service.ServiceErrorException;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RequestSigner {

    private static String nullToEmpty(String str) {
        return str != null? str : "";
    }

    private static String timestampUtc() {
        // The UTC timestamp has millisecond precision and a fixed width of 17 digits.
        DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date());
    }

    public static String newRequestId() {
        // The id is 17 timestamp digits, a hyphen and 32 hex digits, giving 50 characters.
        String uuid = UUID.randomUUID().toString().replaceAll("-", "");
        return String.format("%s-%s", timestampUtc(), uuid);
    }

    /**
     * The structure looks like below:
     *
     * hmac(k, m) = h( (k1 op opad)  ||  h( (k2 op ipad) || m))
     *
     * Where,
     * k : a secret key of length B, can be less or greater than B,
     * h : cryptographic hash function (MD5, SHA-1 etc),
     * m : message to be auth,
     * op : XOR,
     * opad: outer padding (0x5c5c...5c5c),
     * ipad: inner padding (0x3636...3636),
     * ||: concatenation
     */
    private static String hmacSha1(String key, String data) throws UnsupportedEncodingException,
            InvalidKeyException, NoSuchAlgorithmException {
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "HmacSHA1");
        Mac hmac = Mac.getInstance("HmacSHA1");
        hmac.init(keySpec);
        // NO_WRAP keeps the Base64 output on one line so it can go into a header.
        return Base64.encodeToString(hmac.doFinal(data.getBytes("utf8")), Base64.NO_WRAP);
    }

    /**
     * Authorization: omega_auth2 [access_token][signature]
     *
     *  signature = HMAC-SHA1([css_path]+[css_content]+[object_id],
     *                        [token_secret_key]+[omega-request-id])
     */
    public static String buildAuthorization(
            String accessToken,
            String tokenSecretKey,
            String url,
            String requestBody,
            String objectId,
            String requestId) throws ServiceErrorException {

        // A null body is signed as an empty string. The claim is the path, then the body, then the
        // object id.
        String claim = url + nullToEmpty(requestBody) + objectId;
        try {
          // The key joins the token secret with the request id, so each signature is bound to one
          // omega-request-id.
          String signature = hmacSha1(tokenSecretKey + requestId, claim);
          // The token and signature are joined with no separator between them.
          return String.format("omega_auth2 %s%s", accessToken, signature);
        }catch (Exception e){
          e.printStackTrace();
          throw new ServiceErrorException(9999);
        }

    }
}
