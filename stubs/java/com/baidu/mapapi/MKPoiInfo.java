// Stand-in for com.baidu.mapapi.MKPoiInfo of the Baidu Map SDK 1.x (map renderer and geo search):
// one place of interest found by a search.
package com.baidu.mapapi;

public class MKPoiInfo {
	public String name;
	public String address;
	public String city;
	public GeoPoint pt;
}
