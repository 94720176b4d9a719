// Stand-in for com.baidu.mapapi.GeoPoint of the Baidu Map SDK 1.x (map renderer and geo search):
// a point on the earth as a value, latitude and longitude in millionths of a degree.
package com.baidu.mapapi;

public class GeoPoint {
	private int mLatitudeE6;
	private int mLongitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		mLatitudeE6 = latitudeE6;
		mLongitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return mLatitudeE6;
	}

	public int getLongitudeE6() {
		return mLongitudeE6;
	}
}
