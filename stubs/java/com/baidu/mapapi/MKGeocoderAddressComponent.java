// Stand-in for com.baidu.mapapi.MKGeocoderAddressComponent of the Baidu Map SDK 1.x (map renderer
// and geo search): the parts of an address.
package com.baidu.mapapi;

public class MKGeocoderAddressComponent {
	public String city;
	public String district;
}
