// Stand-in for com.baidu.mapapi.MapController of the Baidu Map SDK 1.x (map renderer and geo
// search): moves and zooms its MapView.
package com.baidu.mapapi;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	/** Centres the map on the point (the SDK animates; here it moves at once). */
	public void animateTo(GeoPoint point) {
		mMapView.setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		mMapView.setCenter(point);
	}

	/** Sets the zoom level, kept within the map's levels; returns the level set. */
	public int setZoom(int zoomLevel) {
		return mMapView.setZoom(zoomLevel);
	}

	public boolean zoomIn() {
		int level = mMapView.getZoomLevel();
		return mMapView.setZoom(level + 1) != level;
	}

	public boolean zoomOut() {
		int level = mMapView.getZoomLevel();
		return mMapView.setZoom(level - 1) != level;
	}
}
