/*
 * Sizes and reports the installed package files of the apps whose names
 * BrowserFinder.getPackageNames returns. loadPackages builds the PackageInfo list once and caches
 * it, so getSize and scan work on the same entries. getSize sums the lengths of each package's
 * sourceDir file. scan passes each existing file, with its PackageInfo, to the callback through
 * report, and stops when cancelled.
 */
package scan.size;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import action.Action;
import action.ActionData;

import app.scan.context.ScanContext;
import app.util.BrowserFinder;

import com.pelsavio.tmmssuite.core.app.BaseApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InstalledAppsNode extends SizeNode {

	private List<PackageInfo> packages;
	
	public InstalledAppsNode() {
		packages = null;
	}
	
	/**
	 * Drops packages that fail to resolve or have no sourceDir, so callers can read
	 * applicationInfo.sourceDir without a null check; lookup errors are printed and the package is
	 * skipped.
	 */
	private void addPackageInfo(Context ctx, String pkg) {
		// The list must already exist, so this is only useful when called from loadPackages.
		if (packages == null) {
			return;
		}
		try {
			PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
			if (pinfo != null && pinfo.applicationInfo != null && pinfo.applicationInfo.sourceDir != null) {
				packages.add(pinfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private List<PackageInfo> loadPackages() {

		Context ctx = BaseApplication.getInstance().getApplicationContext();
		
		// A non-null list, even an empty one, is returned as-is, so the package lookup runs only
		// on the first call.
		if (packages == null) {
			packages = new ArrayList<PackageInfo>();
			List<String> packageList = BrowserFinder.getPackageNames(ctx, false);

			if (packageList != null) {
				for (String pkg : packageList) {
					addPackageInfo(ctx, pkg);
				}
				packageList.clear();
			}
		}
		return packages;
	}
	
	@Override
	public long getSize() {
		long size = 0;
		for (PackageInfo p : loadPackages()) {
			size += new File(p.applicationInfo.sourceDir).length();
		}
		return size;
	}

	@Override
	public void scan(Action cb) {
		for (PackageInfo pinfo : loadPackages()) {
			if(isCancelled()) {
				break;
			}
			ActionData d = ScanContext.obtain();
			File f = new File(pinfo.applicationInfo.sourceDir);
			// A package whose file has gone is not reported, although getSize counted it as length
			// 0.
			if (!f.exists()) {
				continue;
			}
			d.put(ScanContext.FILE_KEY, f);
			d.put(ScanContext.PACKAGE_INFO_KEY, pinfo);
			report(cb, d);
		}
	}
}
