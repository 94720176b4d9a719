/*
 * Map overlay that remembers the last tapped point, moves the map there and asks for that point's
 * address. It then draws the activity's location bitmap anchored at the point. Touch events pass
 * through, so the map itself still gets them.
 */
package cn.privodor.happibox.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;

public class TouchOverlay extends Overlay {
	Paint paint = new Paint();
	GeoPoint lastGeoPoint = null;
	BaiduMapActivity mBaiduMapActivity;
	public TouchOverlay(BaiduMapActivity map) {
		mBaiduMapActivity = map;
		paint.setAntiAlias(true);
		paint.setTextSize(30);
		paint.setARGB(255, 255, 0, 0);
	}
	
	@Override//点击事件
	public boolean onTap(GeoPoint geo, MapView mapView) {
		// Returning true marks the tap as handled by this overlay.
		lastGeoPoint = geo;
		mBaiduMapActivity.animateTo(geo);
		mBaiduMapActivity.reverseGeocode(geo);
		return true;
	}
	
	@Override//触摸事件
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		//返回false，不消费该事件
		return false;
	}
	
	public void clearLastTap() {
		lastGeoPoint = null;
	}
	
	public void setGeoPoint(GeoPoint point) {
		lastGeoPoint = point;
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (lastGeoPoint != null) {
			Bitmap location = mBaiduMapActivity.getLocationMark();
			// If the activity has no mark bitmap yet, nothing is drawn for this frame.
			if (location != null) {
				// Example: a 40x60 bitmap at pixel (200, 300) is drawn from (180, 240), so its
				// bottom centre sits on the point.
				Point p = mapView.getProjection().toPixels(lastGeoPoint, null);  
				//定位图标在此点底边center  
		        canvas.drawBitmap(location, p.x-location.getWidth()/2, p.y-location.getHeight(), paint);
			}
		}
	}
}
