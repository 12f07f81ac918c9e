/*
 * Base for network jobs that send one JSON body over HTTP with OkHttp and map each outcome to a
 * recoverable or unrecoverable error. execute calls runJob, which holds the optional lock while
 * sendRequest builds the body, posts or puts it, and passes the parsed response to shouldRecover.
 * Subclasses supply buildRequestBody and parseResponse, and may override shouldRecover; errors are
 * turned into codes for handleRecoverableError and handleUnrecoverableError.
 */
package com.pelsavio.tmmssuite.service;

import android.util.Log;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;

public abstract class HTTPJob extends NetworkJob {
    public static final String TAG = ServiceConstants.getLogTag(HttpJob.class);
    protected Request.Builder requestBuilder;
    protected String url;
    protected SupportedMethods method;
    /**
     * -1 turns off the persisted per-job retry limit; a positive value is checked against JobStore
     * in sendRequest.
     */
    protected int maxRetryTimes;
    /**
     * Number of request attempts within one sendRequest call before it gives up with 95000507.
     */
    protected int maxRecoverRetries;
    protected boolean recoverPending;
    protected Set<Integer> retryErrorCodes;
    protected HttpJob.JobLocker listener;

    public HTTPJob(boolean isRetryable, String successIntent, String errorIntent, String url, String jobID) {
        super(successIntent, errorIntent, isRetryable, jobID);
        this.requestBuilder = null;
        this.method = SupportedMethods.HTTP_POST;
        this.maxRetryTimes = -1;
        this.maxRecoverRetries = 2;
        this.recoverPending = true;
        this.retryErrorCodes = null;
        this.listener = null;
        this.url = url;
        this.requestBuilder = (new Request.Builder()).url(url);
        Log.d(TAG, "Job " + jobID + " URL is " + url);
        this.retryErrorCodes = ServiceConstants.errorCodeSet;
    }

    @Override
    protected void execute() {
        this.runJob();
        Log.d(TAG, "Job execution finished for " + this.jobId);
    }

    protected abstract String buildRequestBody() throws ServiceErrorException, JSONException;

    /**
     * The default true accepts the first response, so the loop in sendRequest makes a single
     * attempt.
     */
    protected boolean shouldRecover(String responseStr) {
        return true;
    }

    protected void sendRequest() throws ServiceErrorException, IOException, JSONException {
        Log.d(TAG, "Set resquest post body for " + this.jobId);
        int postURL = 0;
        String responseStr = null;
        if (this.maxRetryTimes > 0) {
            postURL = this.service.jobStore.getRetryTimes(this.jobId);
            Log.d(TAG, "Current retry times is " + postURL + " for job " + this.jobId);
            // The count is read before it is increased, so with maxRetryTimes 3 a stored count of
            // 3 still sends and a count of 4 throws 1011.
            if (postURL > this.maxRetryTimes) {
                Log.w(TAG, "Exceed maxium retry time!");
                throw new ServiceErrorException(1011);
            }

            this.service.jobStore.increaseRetryTimes(this.jobId);
        }

        // The body is rebuilt on each attempt and set on the shared builder, replacing the
        // previous one. A true result from shouldRecover ends the job, clears recoverPending and
        // resets the retry delay; otherwise another attempt follows.
        for (int tryCount = 1; tryCount <= this.maxRecoverRetries; ++tryCount) {
            RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), this.buildRequestBody());
            if (this.method == SupportedMethods.HTTP_POST) {
                this.requestBuilder.post(body);
            } else if (this.method == SupportedMethods.HTTP_PUT) {
                this.requestBuilder.put(body);
            }

            Log.d(TAG, "Begin excute job for " + this.jobId);
            responseStr = HttpRequestClient.getInstance().executeRequest(this.requestBuilder.build(), this.jobId);

            Log.d(TAG, "After excute job for " + this.jobId);
            if (this.shouldRecover(this.parseResponse(responseStr))) {
                this.recoverPending = false;
                NetworkJobManager.resetRetryDelay();
                return;
            }

            Log.w(TAG, "Already try to recover, continue run job " + this.jobId);
        }

        Log.w(TAG, "Current job exceeds maxium recover retry times " + this.maxRecoverRetries);
        throw new ServiceErrorException(95000507);
    }

    /**
     * listener is unlocked in finally, so it is released on every exception path too. Bad request
     * encoding maps to 1010 and unknown exceptions to 1008, both unrecoverable; network failures
     * map to recoverable 1001 or 1009.
     */
    public void runJob() {
        try {
            if (this.listener != null) {
                this.listener.lock();
            }

            this.sendRequest();
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "parameter encoding error for " + this.jobId);
            this.handleUnrecoverableError(1010);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            this.handleRecoverableError(1001);
        } catch (SocketException e) {
            e.printStackTrace();
            this.handleRecoverableError(1009);
        } catch (IOException e) {
            e.printStackTrace();
            this.handleRecoverableError(1009);
        } catch (ServiceErrorException e) {
            e.printStackTrace();
            int errorCode = e.getErrno();
            // Service errors are recoverable only when their code is in retryErrorCodes, the set
            // taken from ServiceConstants.
            if (this.retryErrorCodes.contains(errorCode)) {
                this.handleRecoverableError(errorCode);
            } else {
                this.handleUnrecoverableError(errorCode);
            }
        } catch (Exception e) {
            Log.e(TAG, "!!Unknown exception happen in job " + this.jobId + " url " + this.url + " exception " + e.toString());
            e.printStackTrace();
            this.handleUnrecoverableError(1008);
        } finally {
            if (this.listener != null) {
                this.listener.unlock();
            }

        }

    }

    /**
     * The string returned here is what shouldRecover decides on.
     */
    protected abstract String parseResponse(String response) throws ServiceErrorException, JSONException;

    public static enum SupportedMethods {
        HTTP_POST,
        HTTP_PUT;

        private SupportedMethods() {
        }
    }
}
