/*
 * Takes the text after a single "feedback_url=" marker in the incoming URI and moves that URL into
 * the URL checker cache's temporary white list, then finishes without showing anything. A first
 * launch and a later delivered intent both pass through the same handler and then finish.
 */
package com.pelsavio.tmmssuite.consumer.wtp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.pelsavio.tmmssuite.oemkddi.jp.R;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;

import app.urlcheck.UrlChecker;

public class WtpFeedbackScreen extends TrackedActivity {
	
	private final void submitFeedbackUrl(String url) {
		UrlChecker.getInstance().getCache().moveToTempWhite(url);
	}
	
	private final void handleFeedbackIntent(Intent intent) {
		
		if (intent == null) {
			return;
		}
		
		Uri data = intent.getData();
		if (intent.getData() == null) {
			return;
		}
		
		String blockPageUrl = data.toString();
		
		// Limit -1 keeps a trailing empty part, so "a?feedback_url=" gives two parts with an empty
		// URL, while zero or repeated markers give a count other than two and are ignored.
		String[] splits = blockPageUrl.split("feedback_url=", -1);
		if (splits.length != 2) {
			return;
		}
		

		String feedbackUrl = splits[1];
		Log.d("WtpFeedbackScreen", "feedback_url = " + feedbackUrl);
		
		submitFeedbackUrl(feedbackUrl);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.wtp_silent_feedback);
     
        handleFeedbackIntent(getIntent());
        
        finish();

    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);

        handleFeedbackIntent(intent);
        
        finish(); 

    }
    
}
