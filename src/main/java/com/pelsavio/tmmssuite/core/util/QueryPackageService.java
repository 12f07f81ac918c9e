/*
 * Bound service that answers every binder transaction by writing the browsers found by
 * BrowserFinder into the reply parcel. onBind returns a new QueryBinder on each call. The
 * transaction code only chooses the flag passed to findBrowsers, which is true just for code 102.
 * The incoming data parcel is never read.
 */
package com.pelsavio.tmmssuite.core.util;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import com.pelsavio.tmmssuite.core.sys.Log;

import app.util.BrowserFinder;

import java.util.List;

public class QueryPackageService extends Service {

	@Override
	public IBinder onBind(final Intent it) {
		final QueryBinder b = new QueryBinder();
		Log.error("QueryPackageService onBind");
		return b;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		Log.debug("QueryPackageService onStart");
		super.onStartCommand(intent, flags, startId);
		// When started rather than bound, the service is not recreated after the system kills it.
		return START_NOT_STICKY;
	}

	public class QueryBinder extends Binder {

		@Override
		public boolean onTransact(final int code, final Parcel data,
				final Parcel reply, final int flags) {
			Log.error("QueryPackageService onTransact");
			if (null != reply) {
				List<String> brslist =
						BrowserFinder.findBrowsers(QueryPackageService.this,
								code == 102);
				if (null != brslist) {
					reply.writeStringList(brslist);
					brslist.clear();
				}
			}
			// Returns true even for a null reply, so every transaction code counts as handled.
			return true;
		}
	}
}
