// Stand-in for com.baidu.mapapi.Overlay of the Baidu Map SDK 1.x (map renderer and geo search): a
// layer of a MapView, drawn over the map and told of taps and touches.
package com.baidu.mapapi;

import android.graphics.Canvas;
import android.view.MotionEvent;

public class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true when the tap is consumed, so overlays below it are not asked. */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}

	/** Returns true when the event is consumed, so the map does not pan or tap with it. */
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return false;
	}
}
