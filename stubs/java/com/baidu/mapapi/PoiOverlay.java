// Stand-in for com.baidu.mapapi.PoiOverlay of the Baidu Map SDK 1.x (map renderer): an overlay that
// marks the places of a search result on its MapView, each as a dot with its name.
package com.baidu.mapapi;

import java.util.ArrayList;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

public class PoiOverlay extends Overlay {
	private final ArrayList<MKPoiInfo> mPois = new ArrayList<MKPoiInfo>();
	private final Paint mPaint = new Paint();

	public PoiOverlay(Activity activity, MapView mapView) {
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.rgb(40, 90, 220));
		mPaint.setTextSize(24);
	}

	public void setData(ArrayList<MKPoiInfo> pois) {
		mPois.clear();
		if (pois != null) {
			mPois.addAll(pois);
		}
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Point p = new Point();
		for (MKPoiInfo poi : mPois) {
			if (poi.pt == null) {
				continue;
			}
			mapView.getProjection().toPixels(poi.pt, p);
			canvas.drawCircle(p.x, p.y, 8, mPaint);
			if (poi.name != null) {
				canvas.drawText(poi.name, p.x + 12, p.y + 8, mPaint);
			}
		}
	}
}
