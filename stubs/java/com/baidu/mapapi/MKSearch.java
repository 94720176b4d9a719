// Stand-in for com.baidu.mapapi.MKSearch of the Baidu Map SDK 1.x (geo search: reverse geocoding
// and place search through Baidu's service). There is no geo data here: every search is answered,
// as the SDK answers, later on the UI thread through the listener, with no result and the error
// MKEvent.ERROR_RESULT_NOT_FOUND.
package com.baidu.mapapi;

import android.os.Handler;
import android.os.Looper;

public class MKSearch {
	public static final int TYPE_POI_LIST = 11;

	private MKSearchListener mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public boolean init(BMapManager manager, MKSearchListener listener) {
		mListener = listener;
		return manager != null && manager.isInitialized();
	}

	/** Asks for the address of the point and the places near it; returns 0 when the request is sent. */
	public int reverseGeocode(GeoPoint point) {
		final MKSearchListener listener = mListener;
		if (listener == null) {
			return -1;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onGetAddrResult(null, MKEvent.ERROR_RESULT_NOT_FOUND);
			}
		});
		return 0;
	}

	/** Searches the city for places matching the keyword; returns 0 when the request is sent. */
	public int poiSearchInCity(String city, String key) {
		final MKSearchListener listener = mListener;
		if (listener == null) {
			return -1;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onGetPoiResult(null, TYPE_POI_LIST, MKEvent.ERROR_RESULT_NOT_FOUND);
			}
		});
		return 0;
	}
}
