// Stand-in for com.baidu.mapapi.MapActivity of the Baidu Map SDK 1.x (map renderer): the Activity
// that hosts a MapView, tied to an initialised BMapManager.
package com.baidu.mapapi;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	/** Returns false when the manager has not been initialised with a key. */
	public boolean initMapActivity(BMapManager manager) {
		return manager != null && manager.isInitialized();
	}

	protected abstract boolean isRouteDisplayed();
}
