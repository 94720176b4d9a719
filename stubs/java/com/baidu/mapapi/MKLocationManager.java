// Stand-in for com.baidu.mapapi.MKLocationManager of the Baidu Map SDK 1.x (location service:
// Baidu's network positioning and GPS). Here the location is the device's last known one from
// Android's own LocationManager (GPS, else network), or none (null) when the device has none or
// the app may not read it. A request for updates answers its listener once, on the UI thread.
package com.baidu.mapapi;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class MKLocationManager {
	private final Context mContext;
	private final List<LocationListener> mListeners = new ArrayList<LocationListener>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	MKLocationManager(Context context) {
		mContext = context;
	}

	public Location getLocationInfo() {
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		try {
			Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null) {
				location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			return location;
		} catch (SecurityException e) {
			// No location permission: no location.
			return null;
		} catch (IllegalArgumentException e) {
			// The device has no such provider.
			return null;
		}
	}

	public void requestLocationUpdates(final LocationListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListeners.contains(listener)) {
					listener.onLocationChanged(getLocationInfo());
				}
			}
		});
	}

	public void removeUpdates(LocationListener listener) {
		mListeners.remove(listener);
	}
}
