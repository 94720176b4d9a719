// Stand-in for com.baidu.mapapi.MKEvent of the Baidu Map SDK 1.x (map renderer and geo search): the
// error codes given to the SDK's listeners.
package com.baidu.mapapi;

public class MKEvent {
	public static final int ERROR_RESULT_NOT_FOUND = 100;
	public static final int ERROR_PERMISSION_DENIED = 300;
}
