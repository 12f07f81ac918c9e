/*
 * Serves as the base for the JSON API jobs. It builds the HTTPS URL from the host resource and a
 * path, tags each job with a new request id header, and uses the shared retry status codes.
 * Subclasses override buildRequestBody and parseResponse, which throw AbstractMethodError if they
 * are not overridden.
 */
package app.kddi;

import android.content.Context;

import com.pelsavio.tmmssuite.service.HTTPJob;
import com.pelsavio.tmmssuite.service.JobLock;
import com.pelsavio.tmmssuite.service.ServiceErrorException;

import org.json.JSONException;

import resources.ResourceIds;

public class BaseApiJob extends HTTPJob {

    protected Context context;
    protected String requestId;

    public BaseApiJob(Context context, boolean useBuildInCert, String certDerPem, String hashedSec, String path,
                      String jobId) {
        super(useBuildInCert, certDerPem, hashedSec,
                "https://" + context.getString(ResourceIds.apiHost) + path,
                jobId);

        retryErrorCodes = RetryPolicy.retryStatusCodes;
        listener = new JobLock();
        this.context = context;
        // The id is made once per job, so the value logged and sent in the header is the same one
        // TrialSeatJob appends to its signing key.
        requestId = RequestSigner.newRequestId();
        requestBuilder.addHeader("Content-Type", "application/json;charset=utf8");
        requestBuilder.addHeader("omega-request-id", requestId);

    }

    protected String buildRequestBody() throws ServiceErrorException, JSONException {
        // Implemented by subclasses
        throw new AbstractMethodError();
    }

    protected String parseResponse(String responseBody) throws ServiceErrorException, JSONException {
        // Implemented by subclasses
        throw new AbstractMethodError();
    }

}
