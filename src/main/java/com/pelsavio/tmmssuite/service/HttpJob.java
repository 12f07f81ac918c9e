/*
 * Base class for jobs that POST a body and turn every outcome into a recoverable or unrecoverable
 * error report. Subclasses supply `request`, `recoverableErrors`, `maxRecoverRetries`, the body
 * from `getRequestBody` and, if needed, `canRecover`, `jobLock` and `maxRetries`. `execute` takes
 * the optional lock and runs `executeWithRetry`. It maps each exception type to an error code,
 * then unlocks and aborts the request in `finally`.
 */
package com.pelsavio.tmmssuite.service;

import android.util.Log;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;

public abstract class HttpJob extends NetworkJob {
	public final static String logTag = ServiceConstants.getLogTag(HttpJob.class);
	
	protected HttpPost request;
	protected Set<Integer> recoverableErrors;
	protected int maxRecoverRetries;
	/**
	 * http request post body
	 */
	protected abstract String getRequestBody() throws JSONException;

	/**
	 * Lock held while the job runs. If this object is null the job is never locked.
	 */
	protected JobLocker jobLock;
	
	/**
	 * Maximum retry times for current job, only checked when positive.
	 */
	protected int maxRetries;
	
	protected boolean canRecover() {
		return true;
	}

	/**
	 * When maxRetries > 0, a retry count stored per job id limits repeats across runs. For
	 * example, with maxRetries 3 a stored count of 3 passes and becomes 4, and the next run throws
	 * 1011. The loop then posts up to maxRecoverRetries times. It returns on the first pass where
	 * canRecover is true; otherwise it throws 95000507. If maxRecoverRetries is 0 or less, it
	 * throws at once.
	 */
	protected void executeWithRetry() throws JSONException, IOException, ServiceErrorException {
        Log.d(logTag, "Set resquest post body for "+ jobId);

        if (maxRetries > 0) {
			int retryCount = service.jobStore.getRetryTimes(jobId);
			Log.d(logTag, "Current retry times is " + retryCount + " for job " + jobId);
			if (retryCount > maxRetries) {
				Log.w(logTag, "Exceed maxium retry time!");
				throw new ServiceErrorException(1011);
			}
			service.jobStore.increaseRetryTimes(jobId);
		}

		for (int i = 1; i <= maxRecoverRetries; i++) {
        	// The entity is rebuilt on every pass from getRequestBody and encoded as UTF-8.
        	request.setEntity(new StringEntity(getRequestBody(), "utf-8"));

        	Log.d(logTag, "Begin excute job for "+jobId);
        	// The response text is discarded; only failures matter here, and they leave as
        	// exceptions.
        	HttpHelper.execute(request, jobId);
        	Log.d(logTag, "After excute job for "+jobId);

        	if (canRecover()) {
        	    NetworkJobManager.resetRetryDelay();
        		return;
        	} else {
        		Log.w(logTag, "Already try to recover, continue run job "+ jobId);
        	}
        }

        Log.w(logTag, "Current job exceeds maxium recover retry times " + maxRecoverRetries);
        throw new ServiceErrorException(95000507);
    }
	
	@Override
	protected void execute() {
		try {
			if (jobLock != null)
				jobLock.lock();
			executeWithRetry();
		} catch (JSONException je) {
			je.printStackTrace();
			Log.e(logTag, "parameter encoding error for "+jobId);
			handleUnrecoverableError(1010);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			handleRecoverableError(1001);
		} catch (SocketException e) {
			e.printStackTrace();
			handleRecoverableError(1009);
		} catch (ClientProtocolException e) {
			handleRecoverableError(1009);
		} catch (IOException e) {
			e.printStackTrace();
			handleRecoverableError(1009);
		} catch (ServiceErrorException e) {
			e.printStackTrace();
			
			int errorCode = e.getErrno();
			// A code listed in recoverableErrors skips all the preference changes below. This
			// includes 95000507 from exhausted recover retries.
			if (recoverableErrors.contains(errorCode)) {
				handleRecoverableError(errorCode);
			} else {
				
				// These codes clear the auth key, the GCM registration id and the registration
				// flag before the job is reported as unrecoverable.
				if (errorCode == 95000507
						|| errorCode == 95000506
						|| errorCode == 95000505
						|| errorCode == 93000007) {
					Log.w(logTag, "Meet error delete authkey!");
					service.preferences.setAuthKey("");
					service.preferences.setGcmRegistrationId("");
					service.preferences.setFinishRegister(false);
				} else if (errorCode == 95000606) {
					Log.w(logTag, "Meet EOL error!");
					service.preferences.setEolKey(true);
				} else if (errorCode == 95000518 
						|| errorCode == 95000519) {
					Log.w(logTag, "Meet EOS error!");
					service.preferences.setEosKey(true);
				}
				handleUnrecoverableError(errorCode);
			}
		} catch (Exception e) {
			Log.e(logTag, "!!Unknown exception happen in job "
					+ jobId
					+ " url "
					+ request.getURI()
					+ " exception "
					+ e);
			e.printStackTrace();
			// Anything not caught above, such as a runtime exception from a subclass, becomes code
			// 1008.
			handleUnrecoverableError(1008);
		} finally {
			Log.d(logTag, "Job finally for "+ jobId);
			if (jobLock != null)
				jobLock.unlock();
			// Aborting after each run releases the request's connection even when the body was
			// never read.
			request.abort();
		}
	}
	
	protected HttpJob() {
		super(null, null, false, null);
	}
	
	/**
	 * Lock taken around the execution of a job.
	 */
	public interface JobLocker {
		void lock();
		void unlock();
	}
}
