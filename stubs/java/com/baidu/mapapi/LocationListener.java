// Stand-in for com.baidu.mapapi.LocationListener of the Baidu Map SDK 1.x (location service): told
// of the device's location by MKLocationManager.
package com.baidu.mapapi;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
