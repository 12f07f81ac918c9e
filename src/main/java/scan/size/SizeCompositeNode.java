/*
 * Groups child SizeNode objects so they behave as one node: cancel, getSize and scan forward to
 * each child in insertion order, and the size is their sum. isWritable and containsPath consider
 * only StorageSizeNode children and compare a given path against each child's root directory.
 */
package scan.size;

import android.text.TextUtils;
import android.util.Log;

import action.Action;

import com.pelsavio.tmmssuite.core.app.BaseApplication;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.UUID;

/*
 * Composite Design Pattern implementation. This node represents
 * a container having multiple nodes, e.g. multiple storages.
 */

public class SizeCompositeNode extends SizeNode {

	private static final String logTag = "a";

	LinkedList<SizeNode> nodes;

	public SizeCompositeNode() {
		super();
		nodes = new LinkedList<SizeNode>();
	}

	/**
	 * Only the children are flagged; this node's own cancelled flag stays false.
	 */
	@Override
	public void cancel() {
		for (SizeNode n : nodes) {
			n.cancel();
		}
	}

	@Override
	public long getSize() {
		long size = 0;
		for (SizeNode n : nodes) {
			size += n.getSize();
		}
		return size;
	}

	@Override
	public void scan(Action cb) {
		for (SizeNode n : nodes) {
			n.scan(cb);
		}
	}

	public void add(SizeNode n) {
		nodes.add(n);
	}

	/*
	 * Creates a temp file in the external cache dir and checks whether
	 * it is visible under the given path. Returns after the first storage
	 * node whose root contains the external cache dir.
	 */
	public boolean isWritable(String path) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		final File extCacheDir = BaseApplication.getInstance().getExternalCacheDir();
		if (extCacheDir == null) {
			return false;
		}

		boolean idpResult = false;
		File tempFile = null;

		// Example: root "/storage/emulated/0" and cache "/storage/emulated/0/Android/data/x/cache"
		// give subDir "/Android/data/x/cache", so the temp file is looked for under path plus that
		// subDir, and found only if path shows the same storage.
		for (SizeNode sn : nodes) {
			if (sn instanceof StorageSizeNode) {
				StorageSizeNode ssn = (StorageSizeNode) sn;
				try {
					final String extRoot = ssn.dir.getAbsolutePath();
					final String cacheDirPath = extCacheDir.getPath();
					if (!cacheDirPath.startsWith(extRoot)) {
						continue;
					}
					Log.d(logTag, "Check equality of " + path + " and " + extRoot + ", ext cache dir: " + cacheDirPath);

					final String subDir = cacheDirPath.split(extRoot)[1];
					final String fileName = UUID.randomUUID().toString();
					tempFile = new File(cacheDirPath, fileName);
					if (tempFile.createNewFile()) {
						final File chkFile = new File(path + "/" + subDir, fileName);
						Log.d(logTag, "Check existence of " + chkFile.getPath());
						if (chkFile.isFile()) {
							idpResult = true;
						}
					}
					// Returns after the first child whose root contains the cache dir; the finally
					// block still deletes the temp file before the return completes.
					return idpResult;

				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (tempFile != null) {
							if (!tempFile.delete()) {
								Log.d(logTag, "Failed to remove temp file");
							}
						}
					} catch (SecurityException e) {
						e.printStackTrace();
					}
				}
			} //~: if StorageSizeNode
		}

		return idpResult;
	}

	public boolean containsPath(String path) {
		if (TextUtils.isEmpty (path)) {
			return false;
		}
		for (SizeNode sn : nodes) {
			if(sn instanceof StorageSizeNode){
				StorageSizeNode ssn = (StorageSizeNode)sn;
				try{
				  // Canonical paths resolve links and relative parts, so different spellings of
				  // one directory compare equal; an IOException skips only that child.
				  String cp = new File(path).getCanonicalPath();
				  if (ssn.dir.getCanonicalPath().equals(cp)) {
					return true;
				  }
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		return false;
	}
}
