// Stand-in for com.baidu.mapapi.MKPoiResult of the Baidu Map SDK 1.x (map renderer and geo search):
// one page of places found by a search.
package com.baidu.mapapi;

import java.util.ArrayList;

public class MKPoiResult {
	private final ArrayList<MKPoiInfo> mPois;

	public MKPoiResult(ArrayList<MKPoiInfo> pois) {
		mPois = pois;
	}

	public int getCurrentNumPois() {
		return mPois.size();
	}

	public ArrayList<MKPoiInfo> getAllPoi() {
		return mPois;
	}
}
