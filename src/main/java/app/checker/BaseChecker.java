/*
 * Abstract base that stores one UploadTask through getCache and setCache and leaves isBlocked to
 * subclasses.
 */
package app.checker;

import app.upload.UploadTask;

public abstract class BaseChecker {
	private UploadTask cache;
	
	public UploadTask getCache() {
		return cache;
	}
	
	public abstract boolean isBlocked();
	
	public void setCache(UploadTask mCache) {
		this.cache = mCache;
	}
}
