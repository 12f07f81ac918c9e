/*
 * Runs on the worker thread that LoginController.startTask starts for authenticate. It marks the
 * OidcManager authentication state as BEFORE_DISPLAYING_BROWSER under its lock, cancels the
 * controller's timer, and starts authentication with an AuthStartCallback bound to this task.
 */
package app.oidc.login;

import android.app.Activity;

import com.lanretix.android.lola.client.oidc.i_2;

import image.ImageLoaderFacade.Callback;
import image.ImageLoaderFacade.ExtraOptions;

import logging.LogUtil2;

class AuthStartTask implements java.lang.Runnable {
	
								/**
								 * AuthStartCallback reads controller and callback from this task
								 * to report the result.
								 */
								final LoginController controller;
								final Callback callback;
								final String target;
								final i_2.b_2 params;

								final Activity activity;
	
	AuthStartTask(LoginController ctl, Activity act, String id, i_2.b_2 prm, Callback cbk, ExtraOptions x) {
		this.controller = ctl;
		this.activity = act;
		this.target = id;
		this.params = prm;
		this.callback = cbk;
	}
	
	@Override
	public void run() {
		
		synchronized (com.lanretix.android.lola.client.oidc.OidcManager.getInstance().mLockAuthenticationState) {
			com.lanretix.android.lola.client.oidc.OidcManager.getInstance().setAuthenticationState(com.lanretix.android.lola.client.oidc.OidcManager.AuthenticationState.BEFORE_DISPLAYING_BROWSER);
		}
				
		LogUtil2.logExit("");			
		controller.cancelTimer();
		com.lanretix.android.lola.client.oidc.OidcManager.getInstance().startAuthentication(activity, target, params, new AuthStartCallback(this), null);
	}
}
