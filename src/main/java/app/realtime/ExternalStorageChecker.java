/*
 * Tells whether a Uri's path is a prefix of any of the app's external files directories, as
 * reported by the Context given at construction.
 */
package app.realtime;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class ExternalStorageChecker {

	private final Context context;
	
	public ExternalStorageChecker(Context context) {
		this.context = context;
	}
	
	/**
	 * A null context yields an empty array, so isInExternalStorage then returns false for every
	 * Uri.
	 */
	private File[] getExternalDirs() {
        if(this.context==null)
    	    return new File[0];
        return this.context.getExternalFilesDirs(null);
	}

	/**
	 * Returns true if one of the app's external files directories starts with the path of the uri.
	 */
	public boolean isInExternalStorage(Uri uri) {
		if(uri==null)
			return false;
		
		String path = uri.getPath();
        if(path==null)
        	return false;
    	File[] files=this.getExternalDirs();
        	
    	if(null==files)
    		return false;
    	
    	for(File file: files){
    		// Entries are null for storage volumes that are not currently available.
    		if(file==null)
    			continue;
    		String External_Card_Path=file.getAbsolutePath();
    		// The directory must start with the Uri path: "/storage/emulated/0" matches
    		// "/storage/emulated/0/Android/data/x/files", but a file path inside that directory
    		// does not.
    		if(null!=External_Card_Path && External_Card_Path.startsWith(path)==true){
    				return true;
    		}
    	}
        
    	return false;
	}
}
