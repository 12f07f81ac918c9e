/*
 * Receives the outcome of OidcManager.startAuthentication for an AuthStartTask and hands it to
 * LoginController.finishAuthentication with result code "02". A success passes a success result
 * with the returned Uri; an error passes a result built from err's fields with a null Uri.
 */
package app.oidc.login;

import android.net.Uri;

import result.ConnectionMode;

import image.ImageLoaderFacade.ResultInfo;

import logging.LogUtil2;

class AuthStartCallback implements com.lanretix.android.lola.client.oidc.OidcManager.b_2 {
	
	final AuthStartTask task;
	
	AuthStartCallback(AuthStartTask task) {
		this.task = task;
	}
	
	@Override
	public void a(Uri uri) {
		LogUtil2.logEntry(uri.toString());
		ResultInfo info = ConnectionMode.SUCCESS.createResult("02");
		task.controller.finishAuthentication(task.callback, info, uri);
		LogUtil2.logExit("");
	}
	
	@Override
	public void b(com.lanretix.android.lola.client.oidc.OidcManager.c_2 err) {
		LogUtil2.logEntry("");
		ResultInfo err2 = err.a.createErrorResult("02", err.b, err.c);
		task.controller.finishAuthentication(task.callback, err2, null);
		LogUtil2.logExit("");
	}
}
