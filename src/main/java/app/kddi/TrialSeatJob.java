/*
 * Registers a free-trial seat for this device with an HTTP PUT and stores the licence state the
 * server returns. buildRequestBody refuses to run when the device id is N/A or a licence record
 * exists. Otherwise it builds the JSON body, runs an AccessTokenJob and fails with that job's
 * error code if it reports one, then signs the request with the token, the secret key and this
 * job's request id. parseResponse checks the expiry date, dispatches a free-trial snapshot and
 * rolls back if no serial results. It then writes the registration preferences, reports success
 * and removes the job from the job store.
 */
package app.kddi;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import app.version.VersionInfo;

import com.pelsavio.tmmssuite.license.LicenseAdapter4KDDI;
import com.pelsavio.tmmssuite.license.LicenseManager;
import com.pelsavio.tmmssuite.license.LicenseSnapshot;
import com.pelsavio.tmmssuite.license.LicenseUtil;
import com.pelsavio.tmmssuite.service.JobResult;
import com.pelsavio.tmmssuite.service.LicensePreferences;
import com.pelsavio.tmmssuite.service.LogUtil;
import com.pelsavio.tmmssuite.service.ServiceErrorException;

import resources.ResourceIds;

import org.json.JSONException;
import org.json.JSONObject;

public class TrialSeatJob extends BaseApiJob {

    private static final String TAG = LogUtil.getLogTag(TrialSeatJob.class);

    public TrialSeatJob(
            @NonNull Context context,
            boolean useBuildInCert,
            String certDerPem,
            String hashedSec,
            String jobId) {
        super(context, useBuildInCert, certDerPem, hashedSec,
                "/v2/tmms_kddi.seats/device_guid=" + LicenseManager.getDeviceId(context),
                jobId);
        method = SupportedMethods.HTTP_PUT;
    }

    @Override
    protected String buildRequestBody() throws ServiceErrorException, JSONException {
        String deviceId = LicenseManager.getDeviceId(service.getApplicationContext());
        // Both skip cases use error 2000, which RetryPolicy lists as an existing licence record.
        if (deviceId.equals("N/A") || LicenseManager.hasLicenseRecord(context)) {
            // Skip the seat request when the device id is N/A or a license record already exists
            throw new ServiceErrorException(2000);
        }

        String apiPath = "/device_guid="
                + deviceId;
        String requestPath =  "/v2/tmms_kddi.seats" + apiPath;


        JSONObject requestBodyJson = new JSONObject();
        JSONObject licenseJson = new JSONObject();
        JSONObject skuJson = new JSONObject();

        requestBodyJson.put("pid", context.getString(ResourceIds.pid));
        requestBodyJson.put("device_name", Build.MODEL);
        requestBodyJson.put("app_version", VersionInfo.getVersion());
        requestBodyJson.put("app_build_type", context.getString(ResourceIds.appBuildType));
        requestBodyJson.put("app_locale", context.getString(ResourceIds.appLocale));
        licenseJson.put("vid", context.getString(ResourceIds.vid));
        skuJson.put("sku_id", "0");
        licenseJson.put("sku", skuJson);
        requestBodyJson.put("license", licenseJson);

        String requestBody = requestBodyJson.toString();

        AccessTokenJob tokenJob = new AccessTokenJob(service.getApplicationContext());
        tokenJob.runJob();
        if (tokenJob.getErrorCode() > 0) {
            throw new ServiceErrorException(tokenJob.getErrorCode());
        }
        // The API host is passed as the objectId part of the claim. The signed text is therefore
        // the path, then this exact JSON body, then the host, keyed by the token secret key
        // followed by the request id.
        String authString = RequestSigner.buildAuthorization(tokenJob.getAccessToken(),
                tokenJob.getTokenSecretKey(), requestPath, requestBody,
                context.getString(ResourceIds.apiHost), requestId);

        // The header is added while the body is built, so it carries a signature over the body
        // string returned below.
        requestBuilder.addHeader("Authorization", authString);
        Log.d(TAG, "Make ExampleTel trial seat api request with omega request id: " + requestId);
        return requestBody;
    }

    @Override
    protected String parseResponse(String responseBody) throws ServiceErrorException, JSONException {
        JSONObject jsonObject = new JSONObject(responseBody);
        JSONObject licenseJson = jsonObject.getJSONObject("license");
        if (licenseJson == null) {
            throw new ServiceErrorException(500);
        }

        String expiryDateStr = licenseJson.getString("expiry_date");
        try {
            // The parsed value is discarded. This only checks that expiry_date is a base-10
            // integer, and anything else becomes error 500.
            Long.parseLong(expiryDateStr, 10);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Failed to parse expiry date str: " + expiryDateStr);
            throw new ServiceErrorException(500);
        }
        Log.e(TAG, "SeatAPI response: expiry_date: " + expiryDateStr + " (" + LicenseUtil.formatDate(expiryDateStr) + ")");


        String activationDateStr = licenseJson.getString("activation_date");
        Log.d(TAG, "SeatAPI response: activation_date: " + activationDateStr + " (" + LicenseUtil.formatDate(activationDateStr)+ ")");

        LicenseSnapshot protectionSnapshot = new LicenseSnapshot(LicenseAdapter4KDDI.KDDIServices.FREE_TRIAL, expiryDateStr, activationDateStr);
        LicenseManager.dispatch(context, protectionSnapshot);

        // The serial is read after the dispatch. If it is null or empty, a NONE snapshot replaces
        // the free-trial state and the job fails with 2001.
        String serial = LicenseManager.getLicenseSerial(context);
        if (serial == null || serial.isEmpty()) {
            LicenseManager.dispatch(context, new LicenseSnapshot(LicenseAdapter4KDDI.KDDIServices.NONE, null, null));
            throw new ServiceErrorException(2001);
        }

        LicensePreferences lp = LicensePreferences.getInstance(context);
        // An unexpired trial gets placeholder auth key and account id values and is marked as
        // registered. An expired trial clears both values but leaves the registered flag
        // unchanged.
        if (!LicenseUtil.isExpired(expiryDateStr)) {
            lp.setAuthKey("DUMMY_AUTH_KEY_FOR_FREE_TRIAL");
            lp.setHashedAccountId("DUMMY_ACCOUNT_ID_FOR_FREE_TRIAL");
            lp.setFinishRegister(true);
        } else {
            lp.setAuthKey("");
            lp.setHashedAccountId("");
        }

        // Success is reported with result 200 before the job leaves the store, and the method
        // returns that same code as a string.
        JobResult jobResult = new JobResult<>();
        jobResult.result = 200;
        sendSuccess(jobResult);

        service.jobStore.removeJob(jobId);

        return String.valueOf(200);
    }



}
