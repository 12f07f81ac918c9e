package scan.size;

import com.pelsavio.tmmssuite.core.sys.Log;

import java.io.File;
import java.util.ArrayDeque;

public class FolderSizer {
	
	private boolean running;
	private String skipPath;
	
	public FolderSizer(String skipPath) {
		running = true;
		this.skipPath = skipPath;
	}
	
	public void cancel() {
		running = false;
	}
	
	public long calculateSize(String path) {
		long   totalSize = 0;
		ArrayDeque<File> folders = new ArrayDeque<File>();
		
		folders.push(toFile(path));
		
		try {
			long scannedSize = 0;
			// Subfolders are never pushed, so only the starting folder's files are summed.
			// Cancelling stops between folders and files and keeps the partial sum.
			while(!folders.isEmpty() && running) {
				File folder = folders.pop();
				
				if (folder == null) {
					continue;
				}
				
				String folderPath = folder.getAbsolutePath();
				
				if (skipPath != null && folderPath.startsWith(skipPath)) {
					Log.debug("Skip sub folder " + folderPath 
							+" from file size calculation of " + path);
					// Only the first folder matching the prefix is skipped. If the start path
					// itself matches, the result is 0.
					skipPath = null;
					continue;
				}
			
				File[] files = folder.listFiles();
				
				if(files == null) {
					continue;
				}
				
				for(File f : files) {
					
					if(!running) {
						break;
					}
					
					// only plain files directly inside the folder are counted
					if (!f.isDirectory() && !StorageSizeNode.isIgnored(f)) {
						scannedSize += f.length();
					}
				}
			}
			totalSize = scannedSize;
		} catch(OutOfMemoryError err) {
			Log.debug("Out of memory during calculating file size of " + path);
		}
		
		return totalSize;
	}
	
	File toFile(String path) {
		return new File(path);
	}
}
