/*
 * Turns message codes into UpdateCallback calls on the thread whose looper was current when the
 * handler was built.
 */
package update;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.util2.LogTag;

public class UpdateHandler extends Handler {
	
	private static String tag=LogTag.buildTag(UpdateHandler.class);
	private UpdateCallback listener;

	public UpdateHandler(UpdateCallback listener) {
		this.listener = listener;
	}

	@Override
	public void handleMessage(Message msg) {
		// UpdateManager sends 0 when a scan is running and 1 when an update is already running.
		// Code 3 passes arg1 to onResult. Code 2 and any other code call onError.
		switch(msg.what){
		case 0:
			listener.onScanOngoing();
			break;
		case 1:
			listener.onUpdateOngoing();
			break;
		case 3:
			int result=msg.arg1;
			Log.d(tag, "AU return value is "+result);
			listener.onResult(result);
			break;
		default:
			listener.onError(); 
			break;
		}
	}
}
