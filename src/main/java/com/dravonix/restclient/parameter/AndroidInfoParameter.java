/*
 * Reads device details at construction: the app version name, the SDK level as a string and the
 * stored GCM token, all sent as exposed fields to the subclasses that extend it.
 */
package com.dravonix.restclient.parameter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.gson.annotations.Expose;
import com.dravonix.storage.Settings;

public class AndroidInfoParameter  {
	@Expose
	String androidAppVersion;
	@Expose
	String androidSoftwareVersion;
	@Expose
	String androidGCM;

	public AndroidInfoParameter(Context context) {
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			androidAppVersion = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			// An unknown package gives an empty version string rather than null.
			androidAppVersion = "";
		}
		// E.g. SDK_INT 23 becomes "23".
		androidSoftwareVersion = String.valueOf(Build.VERSION.SDK_INT);
		androidGCM = Settings.getGCMToken(context);
	}
}
