/*
 * Walks a directory tree depth-first, reporting a byte step for every file, and estimates the
 * directory's used bytes as the progress total. init decides whether dir is the primary external
 * storage and chooses the path whose block size is used to round steps. getSize either asks
 * DirSizeCalcThreadExecutor for the primary storage's size or falls back to StatFs used blocks,
 * then adds the caller-supplied base size. A timeout there sets timedOut and re-reads the block
 * size from dir, after which walk rounds every file.
 */
package scan.size;

import android.os.Environment;
import android.os.StatFs;

import action.Action;
import action.ActionData;

import app.scan.context.ScanContext;

import com.pelsavio.tmmssuite.antimalware.facility.DirSizeCalcThreadExecutor;
import com.pelsavio.tmmssuite.core.sys.Log;

import java.io.File;
import java.util.Stack;
import java.util.concurrent.TimeoutException;

/*
 * Scans a file system folder recursively,
 * in order to estimate storage space to scan and
 * report every file scanned.
 */
public class StorageSizeNode extends SizeNode {
	
	File     dir;
	private long     baseSize = 0;
	/**
	 * Limits the stack height, and so the recursion depth, of walk.
	 */
	private int      maxDepth = 100;
	private boolean  apkOnly;
	private boolean  primaryStorage = false;
	
	private String   primaryPath = null; // Holds internal storage path
	/**
	 * A value of 0 turns block rounding off.
	 */
	private long   blockSize = 0;
	private boolean  timedOut = false;

	public StorageSizeNode(String dir, boolean onlyApk) {
		super();
		init (dir, onlyApk, null, 0);
	}

	public StorageSizeNode(String sdcardDir, boolean onlyApk, String primaryPath, long primaryPathSize) {
		super();
		init (sdcardDir, onlyApk, primaryPath, primaryPathSize);
	}
	
	private void init (String sdcardDir, boolean onlyApk, String primaryPath, long primaryPathSize) {
		this.dir = new File(sdcardDir);
		this.apkOnly = onlyApk;
		this.baseSize = primaryPathSize;
		this.primaryPath = primaryPath;
		if(sdcardDir.equals(Environment.getExternalStorageDirectory().toString())) {
			primaryStorage = true;
		}
		
		Log.debug("Folder " + sdcardDir + (primaryStorage ? " is":" is NOT") + " primary storage");
		
		// For non-removable primary storage, the block size comes from primaryPath only when both
		// that path and a positive size are given; otherwise rounding stays off.
		if (primaryStorage &&
		   !Environment.isExternalStorageRemovable()) {

			if (primaryPathSize <= 0 || this.primaryPath == null) {
				initBlockSize(null);
			}
			else {
				Log.debug("SD card is mounted under primary storage path: " + primaryPath);
				initBlockSize(this.primaryPath);
			}
		} else {
			initBlockSize(sdcardDir);
		}
	}
	
	/**
	 * A name ending in "@" is skipped together with its whole subtree.
	 */
	public static boolean isIgnored(File fobj) {
		String nam = fobj.getName();
		if (nam != null) {
			return nam.endsWith("@");
		}
		return false;
	}
	
	private void initBlockSize(String path) {
		if (path == null) {
			this.blockSize = 0;
			return;
		}
		try {
			StatFs statfs = new StatFs(path);
			this.blockSize = statfs.getBlockSize();
			Log.debug("For " + path + ", file system block size: " + this.blockSize);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Log.warn("Unable to get file system block size of " + path);
			this.blockSize = 0;
		}
	}

	private void walk(Action cb, Stack<File> s) {
		
	  // Every exit path pops exactly the entry its caller pushed, which keeps the stack aligned
	  // with the recursion.
	  if (isCancelled()) {
		s.pop();
		return;
	  }
	  File f = s.peek();
	  
	  if (isIgnored(f)) {
		s.pop();
		return;
	  }
	  
	  if (f.isFile()) {

		ActionData d = ScanContext.obtain();
		long step = f.length();

		if (this.blockSize > 0) {
			String filePath = f.getAbsolutePath();
			// Rounds after a timeout, when no primaryPath is set, or for files under primaryPath.
			boolean ajustByBlock = timedOut || this.primaryPath == null
					|| filePath.startsWith(this.primaryPath);

			if (ajustByBlock) {
				// Example: blockSize 4096 and length 5000 give m 904, so step becomes 8192; a
				// length of 0 stays 0.
				long m = step % this.blockSize;
				if (m != 0) {
					step += (this.blockSize - m);
				}
			}
		}

		d.put(ScanContext.FILE_STEP_KEY, step);
		// Files filtered out by apkOnly are reported with a step but no FILE_KEY, so they count
		// toward progress without being scanned.
		if (!apkOnly || f.getName().toLowerCase().endsWith(".apk")) {
		  d.put(ScanContext.FILE_KEY, f);
		  d.put(ScanContext.ORIGIN_KEY, "Storage");
		}
		report(cb, d);
	  } else {
		// The stack holds the root and every ancestor, so a directory at depth maxDepth is not
		// listed.
		if (s.size() < maxDepth) {
			if (f.canRead() && f.isDirectory()) {
				File[] subs = f.listFiles();
				if (subs != null) {
					for (File v : subs) {
						if (isCancelled()) {
							break;
						}
						s.push(v);
						walk(cb, s);
					}
				}
			}
		}
	  }
	  s.pop();
	}
	
	@Override
	public long getSize() {
		String ext = dir.getPath();
		long used = 0;
		if (primaryStorage &&
			!Environment.isExternalStorageRemovable()) {
			DirSizeCalcThreadExecutor dsch = DirSizeCalcThreadExecutor.getInstance();
			dsch.invalidatePath(primaryPath);
			dsch.setTimeoutValue(5L);
			try {
				used = dsch.getDirSize(ext);
				Log.debug("For " + ext + ", primary storage used size: " + used);
			} catch (TimeoutException e) {
				timedOut = true;
				initBlockSize(ext);
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// Also reached when the executor was interrupted or returned 0. Used bytes are (blockCount
		// - availableBlocks) * blockSize; for example, 1000 blocks with 400 free at 4096 bytes
		// gives 2457600.
		if (used == 0) {
			try{
				StatFs sfs = new StatFs(ext);
				long total = sfs.getBlockCount()-sfs.getAvailableBlocks();
				used = sfs.getBlockSize()*total;
				Log.debug("For " + ext + ", SD card used size: " + used);
	
			} catch(IllegalArgumentException e) {
				e.printStackTrace();
				Log.warn("Unable to get the size of: " + ext);
			}
		}
		
		// baseSize is added even when both size lookups failed and used stayed 0.
		return baseSize + used;
	}
	
	@Override
	public void scan(Action cb) {
		Stack<File> stack = new Stack<File>();
		stack.push(dir);
		walk(cb, stack);
	}
}
