// Stand-in for com.umeng.analytics.MobclickAgent of the Umeng SDK (usage analytics, crash reports
// and online configuration). Nothing is reported, and there is no online setting: getConfigParams
// answers "" for every key, as the SDK does for a key it does not know, so the app's own defaults
// hold.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	/** The SDK would send crash reports; there is no analytics service here. */
	public static void onError(Context context) {
	}

	/** The SDK would fetch the online parameters; there are none here. */
	public static void updateOnlineConfig(Context context) {
	}

	public static String getConfigParams(Context context, String key) {
		return "";
	}
}
