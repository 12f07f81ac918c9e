/*
 * Uploads a log through a sequence of SOAP calls made with SoapRequester. It first requests a
 * support token, then announces the upload and receives a completion index. Next it hands the
 * session, with the token stored on its item, to the protocol handler built for the session path.
 * If the handler reports success, it announces completion and stores that reply as the result URL.
 * setContext and setSession must be called before uploadLog, which uses both fields. Each SOAP
 * helper catches its own exceptions; the token request returns null on failure, and the other two
 * return the empty string if the call throws.
 */
package app.support;

import android.content.Context;
import android.util.Log;

import app.checker.BaseChecker;
import app.upload.UploadParams;
import app.upload.UploadResult;
import app.upload.UploadTask;
import com.pelsavio.tmmssuite.supporttool.util.LogUtil;
import protocols.ProtocolFactory;
import support.tool.LogTag;
import support.tool.SoapRequester;
import support.tool.StringUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SupportUploader {

    private final String tag = LogTag.getTag(SupportUploader.class);

    private UploadTask session;
    private Context context;

    /**
     * The format uses the default time zone and yields text like "yyyy/MM/dd HH:mm:ss", used as
     * the file name and the completion time.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    private String timestamp() {
        return dateFormat.format(new Date());
    }

    public UploadResult requestSupportToken(String sp_EntpointIdentification, String sp_ProductName, String sp_ProductVersion) {
        LogUtil.log(tag, "CTIS_GetSupportTokenWithoutGuid...");
        UploadResult result = null;
        try {
            // Send GetSupportTokenWithoutGuid request
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("sP_EntpointIdentification", sp_EntpointIdentification);
            data.put("sP_ProductName", sp_ProductName);
            data.put("sP_ProductVersion", sp_ProductVersion);

            String soapResponse = new SoapRequester(context).callSoap("GetSupportTokenWithoutGuid", data);
            // the response carries the support token, so only its presence is logged
            LogUtil.log(tag, "result: " + (StringUtil.isNullOrEmpty(soapResponse) ? "empty" : "received"));

            if (!StringUtil.isNullOrEmpty(soapResponse)) {
                // The reply is read as comma-separated fields: the first is the status and the
                // second, the token, is the message. For example, "A,B,C" gives status "A" and
                // message "B", and "C" is ignored.
                String[] arr = soapResponse.split(",");
                String tmpStatus = "";
                String tmpMessage = "";
                if (arr != null && arr.length > 0) {
                    tmpStatus = arr[0];
                    tmpMessage = arr[1];
                }
                // A result is built only when both fields are non-empty; otherwise the method
                // returns null.
                if (!StringUtil.isNullOrEmpty(tmpStatus) && !StringUtil.isNullOrEmpty(tmpMessage)) {
                    result = new UploadResult();
                    result.setMessage(tmpMessage);
                    result.setStatus(tmpStatus);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public String productLogToStart(
            String sp_EntpointIdentification, String p_LogFileName, String p_LogFileLength, String upload_Datetime_start,
            String sp_OSName, String sp_OSVersion, String sp_ProductName, String sp_ProductVersion, String sp_AddtinalInfo) {
        LogUtil.log(tag, "CTIS_ProductLogToStartWithoutGuid...");
        String result = "";
        try {
            // A LinkedHashMap keeps these parameters in insertion order, unlike the HashMap used
            // by the other two calls.
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("sP_EntpointIdentification", sp_EntpointIdentification);
            data.put("P_LogFileName", p_LogFileName);
            data.put("P_LogFileLength", p_LogFileLength);
            data.put("Upload_Datetime_start", upload_Datetime_start);
            data.put("sP_OSName", sp_OSName);
            data.put("sP_OSVersion", sp_OSVersion);
            data.put("sP_ProductName", sp_ProductName);
            data.put("sP_ProductVersion", sp_ProductVersion);
            data.put("sP_AddtinalInfo", sp_AddtinalInfo);

            SoapRequester soapRequester = new SoapRequester(context);
            result = soapRequester.callSoap("ProductLogToStartWithoutGuid", data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public String productLogToComplete(String sP_EntpointIdentification, String p_CompleteIndex, String upload_Datetime_Completed, String sP_ProductName, String sP_ProductVersion) {
        LogUtil.log(tag, "ProductLogToCompleteWithoutGuid...");
        String result = "";
        try {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("sP_EntpointIdentification", sP_EntpointIdentification);
            data.put("P_CompleteIndex", p_CompleteIndex);
            data.put("Upload_Datetime_Completed", upload_Datetime_Completed);
            data.put("sP_ProductName", sP_ProductName);
            data.put("sP_ProductVersion", sP_ProductVersion);

            SoapRequester soapRequester = new SoapRequester(context);
            result = soapRequester.callSoap("ProductLogToCompleteWithoutGuid", data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public UploadResult uploadLog(UploadParams params) {
        UploadResult result = null;
        try {
            // The file name is overwritten with the current timestamp before any call, so the
            // value passed in is not used.
            params.setFileName(timestamp());
            // get support token---------------------------------------------------------------------------------------------------------------------------------
            result = requestSupportToken(params.getDeviceId(), params.getAccountId(), params.getSessionToken());

            // A null token result stops the upload here, and null is returned.
            if (result != null) {
                // notify upload start -------------------------------------------------------------------------------------------------------------------------
                String p_CompleteIndex = productLogToStart(
                        params.getDeviceId(), params.getHost(), params.getFolder(), params.getFileName(), params.getMode(), params.getVersion(),
                        params.getAccountId(), params.getSessionToken(), params.getChecksum());

                // An empty reply from the start call skips the upload but still returns the token
                // result.
                if (!StringUtil.isNullOrEmpty(p_CompleteIndex)) {
                    // upload -----------------------------------------------------------------------------------------------------------------------------------
                    BaseChecker handler = ProtocolFactory.createProtocol(session.getPath());
                    if (handler != null) {
                        String msg = result.getMessage();
                        // The token must be set on the session item before setCache so the handler
                        // uploads with it.
                        session.getItem().setToken(msg);
                        handler.setCache(session);
                        // Only this branch sets the URL, so a returned result without a URL means
                        // the upload or a later step did not complete.
                        if (handler.isBlocked()) {
                            Log.d(tag, "upload successsul");
                            // notify upload complete -------------------------------------------------------------------------------------------------------------
                            params.setExtra(timestamp());
                            String completeResult = productLogToComplete(params.getDeviceId(), p_CompleteIndex, params.getExtra(), params.getAccountId(), params.getSessionToken());
                            result.setUrl(completeResult);
                        } else {
                            Log.d(tag, "upload failed");
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setSession(UploadTask session) {
        this.session = session;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
