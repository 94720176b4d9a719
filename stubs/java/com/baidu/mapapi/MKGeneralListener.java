// Stand-in for com.baidu.mapapi.MKGeneralListener of the Baidu Map SDK 1.x (map renderer and geo
// search): told by BMapManager of network and key (permission) problems, as MKEvent codes.
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetNetworkState(int error);

	void onGetPermissionState(int error);
}
