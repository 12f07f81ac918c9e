/*
 * Title-less activity that, on creation, asks the system to uninstall this app's own package
 * through an ACTION_DELETE intent with a package: URI. It then finishes at once, so only the
 * system's uninstall screen stays visible.
 */
package com.pelsavio.tmmssuite.consumer.uninstall;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

public class Uninstall extends Activity {
    
	
    private void uninstallApp() {
    	Uri packageURI = Uri.parse("package:" + getPackageName());
    	Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);     
    	uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	    
    	startActivity(uninstallIntent);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        uninstallApp();
        finish();
    }
    
    

}
