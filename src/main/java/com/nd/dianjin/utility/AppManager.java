/*
 * Answers package queries from a list of installed package names built on first use and kept in a
 * static field.
 */
package com.nd.dianjin.utility;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

/** Tells which packages are installed. */
public class AppManager {

	/** Names of the installed packages, read once; set to null to read them again. */
	public static List<String> packageList = null;

	public static boolean isAppInstalled(Context context, String packageName) {
		// Packages installed after the first call are not seen until packageList is set back to
		// null.
		if (packageList == null) {
			List<String> names = new ArrayList<String>();
			for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
				names.add(info.packageName);
			}
			packageList = names;
		}
		return packageList.contains(packageName);
	}
}
