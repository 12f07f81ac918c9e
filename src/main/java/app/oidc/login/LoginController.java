/*
 * Serializes the OIDC session calls of one shared controller. Authentication, option requests and
 * silent refresh each run on a new thread via startTask, which sets apiRunning. The flag is
 * cleared when deliverResult or finishAuthentication posts the outcome to the main thread. While
 * the flag is set, each synchronized call that checks it (initialize, clearSession, removeAccount,
 * getStatus and startTask itself) returns ALREADY_STARTED with its own result code instead of
 * acting.
 */
package app.oidc.login;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import result.ConnectionMode;
import result.OidcCheckResult;

import com.lanretix.android.lola.client.oidc.g_2;
import com.lanretix.android.lola.client.oidc.i_2;

import session.AppVerifier;
import session.AppVerifier.SessionRecord;
import session.AppVerifier.SessionResultData;

import image.ImageLoaderFacade;
import image.ImageLoaderFacade.Callback;
import image.ImageLoaderFacade.ExtraOptions;
import image.ImageLoaderFacade.ResourceRecord;
import image.ImageLoaderFacade.ResultInfo;
import image.ImageLoaderFacade.ResultListener;

import lola.button.ButtonResourceManager;

import logging.LogUtil2;

import java.util.Timer;

public class LoginController {
	private final static LoginController instance = new LoginController();
	private final AppVerifier session;
	/**
	 * Guarded by this object's monitor; it is true from a successful startTask until the outcome
	 * is delivered.
	 */
	private boolean apiRunning;
	public Object timerLock;
	private Timer timer;
	
	public LoginController() {
		this.timerLock = new Object();
		this.session = AppVerifier.getInstance();
	}
	
	/**
	 * Synchronized on the controller and then on timerLock. It cancels any timer and always leaves
	 * the field null, so a second call does nothing more.
	 */
	final synchronized void cancelTimer() {
		LogUtil2.logEntry("");
		synchronized (timerLock) {
			try {
				if (timer != null) {
					LogUtil2.logDebug("timer.cancel()");
					timer.cancel();
				}
				timer = null;
			} catch (NullPointerException e2) {
				LogUtil2.logError(e2.getMessage());
			}
		}
		LogUtil2.logExit("");
	}
	
	private synchronized void deliverResult(final ResultListener listener, final ResultInfo result, final SessionResultData data) {
		LogUtil2.logEntry("");
		apiRunning = false;
		LogUtil2.logDebug("mIsApiRunning = false");
		
		// Only apiRunning changes on the calling thread; the listener is invoked later on the main
		// looper.
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				// A success result goes to onEntry with the session data fields; anything else
				// goes to onResult with the result itself.
				if (result.getCode() == ConnectionMode.SUCCESS.getResultCode()) {
					listener.onEntry(data.value, data.detail, data.extra, data.info, data.payload);
				} else {
					listener.onResult(result);
				}
				LogUtil2.logExit("");
			}
		});
		LogUtil2.logExit("");
	}
	
	final synchronized void finishAuthentication(final Callback callback, final ResultInfo result, final Uri uri) {
		LogUtil2.logEntry("");
		apiRunning = false;
		LogUtil2.logDebug("mIsApiRunning = false");
		
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			
			public void run() {
				// The prepared flag and the authentication state are each changed under their own
				// OidcManager lock, and the state is read and reset to NOT_EXECUTING in one locked
				// step.
				synchronized (com.lanretix.android.lola.client.oidc.OidcManager.getInstance().mLockPrepare) {
					com.lanretix.android.lola.client.oidc.OidcManager.getInstance().setIsPrepared(Boolean.valueOf(false));
				}
				com.lanretix.android.lola.client.oidc.OidcManager.AuthenticationState before;
				synchronized (com.lanretix.android.lola.client.oidc.OidcManager.getInstance().mLockAuthenticationState) {
					before = com.lanretix.android.lola.client.oidc.OidcManager.getInstance().getAuthenticationState();
					com.lanretix.android.lola.client.oidc.OidcManager.getInstance().setAuthenticationState(com.lanretix.android.lola.client.oidc.OidcManager.AuthenticationState.NOT_EXECUTING);
				}
				
				// Only report when an authentication was actually in progress
				if (com.lanretix.android.lola.client.oidc.OidcManager.AuthenticationState.NOT_EXECUTING != before) {
					// A cancel requested in the meantime wins over the received result: stored
					// data is deleted, and the callback gets a CANCELED result instead of the Uri.
					if (com.lanretix.android.lola.client.oidc.OidcManager.AuthenticationState.CANCELING == before) {
						com.lanretix.android.lola.client.oidc.OidcManager.getInstance().deleteData();
						callback.onResult(ConnectionMode.CANCELED.createResult("02"));
					} else if (result.getCode() == ConnectionMode.SUCCESS.getResultCode()) {
						callback.onUriReceived(uri);
					} else {
						callback.onResult(result);
					}
				}
				LogUtil2.logExit("");
			}
		});
		LogUtil2.logExit("");
	}

	public static LoginController getInstance() {
		return instance;
	}

	private synchronized ResultInfo startTask(String str, Runnable runnable) {
		LogUtil2.logEntry("");
		// Example: calling authenticate during a running silent refresh returns ALREADY_STARTED
		// with "02" and starts no thread; once the refresh result is delivered, the same call
		// returns OK with "02" and runs its task.
		if (apiRunning) {
			LogUtil2.logExit("RESULT_ALREADY_STARTED");
			OidcCheckResult result = ConnectionMode.ALREADY_STARTED;
			return result.createResult(str);
		} else {
			apiRunning = true;
			LogUtil2.logDebug("mIsApiRunning = true");
			Thread thread = new Thread(runnable);
			thread.start();
			LogUtil2.logExit("");
			return ConnectionMode.OK.createResult(str);
		}
	}
	
	public synchronized ImageLoaderFacade.LocalImageSource lookupAccount(Context context, final String str) {
		
		LogUtil2.logEntry("");
		ButtonResourceManager buttonResourceManager = ButtonResourceManager.getInstance();
		ImageLoaderFacade.LocalImageSource aVar = buttonResourceManager.getButtonInfo(context, str);
		LogUtil2.logExit("");
		return aVar;
	}

	public synchronized ImageLoaderFacade.ResultInfo initialize(Context context, String str, String str2, String str3) {
		LogUtil2.logEntry("");
		if (apiRunning) {
			LogUtil2.logExit("RESULT_ALREADY_STARTED");
			OidcCheckResult result = ConnectionMode.ALREADY_STARTED;
			return result.createResult("00");
		} else {
			OidcCheckResult result = session.initialize(context.getApplicationContext(), str, str2, str3);
			LogUtil2.logExit("");
			return result.createResult("00");
		}
	}

	public synchronized ImageLoaderFacade.ResultInfo clearSession() {
		LogUtil2.logEntry("");
		if (apiRunning) {
			LogUtil2.logExit("RESULT_ALREADY_STARTED");
			OidcCheckResult result = ConnectionMode.ALREADY_STARTED;
			return result.createResult("06");
		} else {
			// Before the session is cleared, the timer and the prepared flag are reset; then both
			// the session data and OidcManager's data are deleted.
			cancelTimer();
			synchronized (com.lanretix.android.lola.client.oidc.OidcManager.getInstance().mLockPrepare) {
				com.lanretix.android.lola.client.oidc.OidcManager.getInstance().setIsPrepared(Boolean.valueOf(false));
			}
			OidcCheckResult result = session.clearData();
			com.lanretix.android.lola.client.oidc.OidcManager.getInstance().deleteData();
			LogUtil2.logExit("");
			return result.createResult("06");
		}
	}
	
	public ImageLoaderFacade.ResultInfo startWithOption(ImageLoaderFacade.RequestParams requestParams, final ImageLoaderFacade.ResultListener resultListener) {
		LogUtil2.logEntry("");
		// Invalid options are reported at once with code "03" and no thread is started, so
		// apiRunning is left unchanged.
		OidcCheckResult optionCheck = g_2.b(requestParams);
		if (optionCheck != ConnectionMode.OK) {
			LogUtil2.logExit("optionParam is invalid");
			return optionCheck.createResult("03");				
		} else {
			
			LogUtil2.logExit("");
			return startTask("03", new Runnable() {
				public void run() {
					LogUtil2.logEntry("");
					SessionRecord record = session.runOptionRequest();
					ResultInfo info = record.result.createDetailedResult("03", record.detail);
					deliverResult(resultListener, info, record.data);
					// deliverResult only posts the callback, so this deletion can run before the
					// listener on the main thread does.
					com.lanretix.android.lola.client.oidc.OidcManager.getInstance().deleteData();
					LogUtil2.logExit("");
				}
			});
		}
	}

	public boolean isAuthenticated() {
		return session.isAuthenticated();
	}

	public synchronized ResultInfo removeAccount(String aid) {
		LogUtil2.logEntry("");
		if (apiRunning) {
			LogUtil2.logExit("RESULT_ALREADY_STARTED");
			OidcCheckResult result = ConnectionMode.ALREADY_STARTED;
			return result.createResult("08");
		} else {
			OidcCheckResult result = session.removeAccount(aid);
			LogUtil2.logExit("");
			return result.createResult("08");
		}
	}

	public ResultInfo startSilentRefresh(final ResultListener resultListener) {
		LogUtil2.logEntry("");
		LogUtil2.logExit("");
		// Unlike startWithOption, no parameter check happens before the thread starts.
		return startTask("05", new Runnable() {
			public void run() {
				LogUtil2.logEntry("");
				SessionRecord record = session.refresh();
				ImageLoaderFacade.ResultInfo info = record.result.createDetailedResult("05", record.detail);
				deliverResult(resultListener, info, record.data);
				LogUtil2.logExit("");
			}
		});
	}

	public synchronized ResourceRecord getStatus() {
		LogUtil2.logEntry("");
		if (apiRunning) {
			LogUtil2.logExit("RESULT_ALREADY_STARTED");
			OidcCheckResult result = ConnectionMode.ALREADY_STARTED;
			// While busy, the record carries a null resource alongside the ALREADY_STARTED result.
			return new ResourceRecord(null, result.createResult("09"));
		} else {
			ResourceRecord record = session.getStatus();
			LogUtil2.logExit("");
			return record;
		}
	}

	public ResultInfo authenticate(Activity activity, String log, i_2.b_2 params, Callback callback, ExtraOptions extra) {
		LogUtil2.logEntry("");
		// The timer is cancelled and the authentication state is set inside the task on the worker
		// thread, not here.
		return startTask("02", new AuthStartTask(this, activity, log, params, callback, extra));
	}
}
