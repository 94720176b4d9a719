// Stand-in for com.baidu.mapapi.Projection of the Baidu Map SDK 1.x (map renderer and geo search):
// converts between points on the earth and pixels of a MapView.
package com.baidu.mapapi;

import android.graphics.Point;

public interface Projection {
	/** Pixel of the point in the view; out is filled, or a new Point is made when it is null. */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
