// Stand-in for com.baidu.mapapi.BMapManager of the Baidu Map SDK 1.x (map engine: key check, map,
// search and location). init refuses an empty key, as the SDK reports a key it cannot check
// (permission error through the listener); any other key is taken, for there is no key service
// here. start/stop only mark whether the engine runs.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	private final Context mContext;
	private boolean mInitialized;
	private boolean mStarted;
	private MKLocationManager mLocationManager;

	public BMapManager(Context context) {
		mContext = context;
	}

	public boolean init(String key, MKGeneralListener listener) {
		mInitialized = key != null && key.length() > 0;
		if (!mInitialized && listener != null) {
			listener.onGetPermissionState(MKEvent.ERROR_PERMISSION_DENIED);
		}
		return mInitialized;
	}

	boolean isInitialized() {
		return mInitialized;
	}

	public boolean start() {
		mStarted = mInitialized;
		return mStarted;
	}

	public boolean stop() {
		boolean wasStarted = mStarted;
		mStarted = false;
		return wasStarted;
	}

	public void destroy() {
		stop();
		mInitialized = false;
	}

	public MKLocationManager getLocationManager() {
		if (mLocationManager == null) {
			mLocationManager = new MKLocationManager(mContext);
		}
		return mLocationManager;
	}
}
