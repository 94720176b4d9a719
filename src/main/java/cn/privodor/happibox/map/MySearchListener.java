/*
 * Receives map search callbacks and pushes their results into the BaiduMapActivity it was built
 * with. A reverse-geocode result sets the activity's city, district and nearby POI list, then
 * marks the nearby list loaded. A POI search result keeps only its first hit, shows it on the
 * shared POI overlay, moves the map there and starts a reverse geocode, whose answer later arrives
 * in onGetAddrResult. Errors and empty results end in a short toast, and the remaining callbacks
 * do nothing.
 */
package cn.privodor.happibox.map;

import cn.privodor.happibox.common.Util;
import cn.brivotor.recollection.R;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.PoiOverlay;

import java.util.ArrayList;

public class MySearchListener implements MKSearchListener  {
	BaiduMapActivity mBaiduMapActivity;
	PoiOverlay mPoiOverlay;
	
	public MySearchListener(BaiduMapActivity map) {
		mBaiduMapActivity = map;
		// The overlay is fetched once, so this listener keeps whatever instance the activity
		// returns at construction time and reuses it for every search.
		mPoiOverlay = mBaiduMapActivity.getPoiOverlay();
	}
	
	/**
	 * Formats a string resource with the given arguments, using the activity as the context.
	 */
	private String rString(int res, Object... args) {
		return Util.getLocaleString(mBaiduMapActivity, res, args);
	}

	@Override
	public void onGetAddrResult(MKAddrInfo result, int error) {
		// A nonzero error code is shown in the toast, and no activity state is changed.
		if (error!=0) {
			Util.toastShort(mBaiduMapActivity, rString(R.string.parse_error,error));
			return;
		}
		mBaiduMapActivity.setCity(result.addressComponents.city);
		mBaiduMapActivity.setDistrict(result.addressComponents.district);
		mBaiduMapActivity.setNearList(result.poiList);
		mBaiduMapActivity.setNearLoaded();
	}

	@Override
	public void onGetBusDetailResult(MKBusLineResult result, int error) {

	}

	@Override
	public void onGetDrivingRouteResult(MKDrivingRouteResult result, int error) {

	}

	@Override
	public void onGetPoiDetailSearchResult(int resultCode, int error) {

	}

	@Override
	public void onGetPoiResult(MKPoiResult result, int type, int error) {
		if (error!=0) {
			Util.toastShort(mBaiduMapActivity, rString(R.string.search_error,error));
			return;
		}
		if(result == null) {
			Util.toastShort(mBaiduMapActivity, rString(R.string.not_found));
			return;
		}
		// Only the first POI is kept: the list from getAllPoi is cleared and refilled with that
		// one entry before it is handed to the overlay, so the overlay draws a single marker.
		if (result.getCurrentNumPois() > 0) {
			//取出第一个搜索结果，将其设置为新的地图上的点
			ArrayList<MKPoiInfo> poiList = result.getAllPoi();
			MKPoiInfo mkPoiInfo = poiList.get(0);
			poiList.clear();
			poiList.add(mkPoiInfo);
			mPoiOverlay.setData(poiList);
			GeoPoint point = mkPoiInfo.pt;
			mBaiduMapActivity.animateTo(point, 18);
			mBaiduMapActivity.updateOverlay(mPoiOverlay);
			mBaiduMapActivity.setCity(mkPoiInfo.city);
			// The POI name goes into the district slot for now; the reverse geocode below can
			// replace both city and district when onGetAddrResult runs without error.
			mBaiduMapActivity.setDistrict(mkPoiInfo.name);
			mBaiduMapActivity.reverseGeocode(point);	
			Util.toastShort(mBaiduMapActivity, mkPoiInfo.name);
		} else {
			Util.toastShort(mBaiduMapActivity, rString(R.string.not_found));
		}
	}

	@Override
	public void onGetRGCShareUrlResult(String arg0, int arg1) {
		
	}

	@Override
	public void onGetSuggestionResult(MKSuggestionResult result, int error) {

	}

	@Override
	public void onGetTransitRouteResult(MKTransitRouteResult result, int error) {

	}

	@Override
	public void onGetWalkingRouteResult(MKWalkingRouteResult result, int error) {

	}

}
