// Stand-in for com.baidu.mapapi.MKAddrInfo of the Baidu Map SDK 1.x (map renderer and geo search):
// the result of a (reverse) geocoding, with the places near the point.
package com.baidu.mapapi;

import java.util.ArrayList;

public class MKAddrInfo {
	public MKGeocoderAddressComponent addressComponents = new MKGeocoderAddressComponent();
	public ArrayList<MKPoiInfo> poiList = new ArrayList<MKPoiInfo>();
}
