/*
 * Sets up process-wide state once at startup: it sizes the bitmap cache from the device's per-app
 * memory class and copies package details into Constants. The version name and code, package name,
 * debug flag and channel are all copied there, for other classes to read.
 */
package cn.privodor.happibox.activity;

import android.app.ActivityManager;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import cn.privodor.happibox.common.Constants;
import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.lib.BitmapCache;

public class MainApplication extends Application {
	/**
	 * Holds 48 until onCreate replaces it with the value ActivityManager reports, in megabytes,
	 * before the cache is built.
	 */
	public static int MEMORY_CLASS = 48;

	@Override
	public void onCreate() {
		super.onCreate();
		final ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		MEMORY_CLASS = am.getMemoryClass();

		BitmapCache.initCache(MEMORY_CLASS);
		
		setVersion();
		Util.logD("Application.onCreate()");
	}

	private void setVersion() {
		try {
			PackageInfo pinfo = this.getPackageManager().getPackageInfo(
					this.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			Constants.APP_VERSION_NAME = pinfo.versionName;
			Constants.APP_VERSION_CODE = pinfo.versionCode;
			Constants.PACKAGE_NAME = pinfo.packageName;
			// DEBUG is only ever turned off here, for builds without the debuggable flag.
			// Otherwise it keeps its value from Constants.
			if ((pinfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0)
				Constants.DEBUG = false;

			ApplicationInfo appInfo = this.getPackageManager()
					.getApplicationInfo(this.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle bundle = appInfo.metaData;
			// The channel comes from manifest meta-data and is kept only if that key is present.
			if (bundle.containsKey("UMENG_CHANNEL")) {
				Constants.UMENG_CHANNEL = bundle.getString("UMENG_CHANNEL");
			}
		} catch (PackageManager.NameNotFoundException e) {
		}

	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		Util.logD("Application.onTerminate()");
	}

}
