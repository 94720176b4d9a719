// Stand-in for com.baidu.mapapi.MapView of the Baidu Map SDK 1.x (map renderer and geo search).
// A real view with no map tiles (there is no map data here): it keeps its centre, zoom level and
// overlays, projects points with the Web Mercator projection used by web maps, draws a plain
// background with the tile grid and then its overlays, pans when dragged, and hands taps to its
// overlays as GeoPoints, the top overlay first.
package com.baidu.mapapi;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ZoomControls;

public class MapView extends android.view.ViewGroup {
	private static final int MIN_ZOOM = 3;
	private static final int MAX_ZOOM = 18;
	private static final int TILE_SIZE = 256;

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final Projection mProjection = new MercatorProjection();
	private final Paint mGridPaint = new Paint();
	// Beijing, where the SDK's map opens.
	private GeoPoint mCenter = new GeoPoint(39915000, 116404000);
	private int mZoomLevel = 12;
	private ZoomControls mZoomControls;

	private float mDownX, mDownY, mLastX, mLastY;
	private boolean mDragging;
	private final int mTouchSlop;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
		mGridPaint.setColor(Color.rgb(200, 200, 190));
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public Projection getProjection() {
		return mProjection;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public int getZoomLevel() {
		return mZoomLevel;
	}

	public void setBuiltInZoomControls(boolean on) {
		if (on && mZoomControls == null) {
			mZoomControls = new ZoomControls(getContext());
			mZoomControls.setOnZoomInClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mController.zoomIn();
				}
			});
			mZoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mController.zoomOut();
				}
			});
			addView(mZoomControls);
		} else if (!on && mZoomControls != null) {
			removeView(mZoomControls);
			mZoomControls = null;
		}
	}

	void setCenter(GeoPoint point) {
		mCenter = new GeoPoint(point.getLatitudeE6(), point.getLongitudeE6());
		invalidate();
	}

	int setZoom(int zoomLevel) {
		mZoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		invalidate();
		return mZoomLevel;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The zoom controls sit at the bottom right corner.
		if (mZoomControls != null) {
			int w = mZoomControls.getMeasuredWidth();
			int h = mZoomControls.getMeasuredHeight();
			mZoomControls.layout(r - l - w, b - t - h, r - l, b - t);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Only a plain background with grid lines and the overlays is drawn here, with no map
		// imagery at all, unlike the SDK's MapView, which draws Baidu's map tiles under the
		// overlays.
		canvas.drawColor(Color.rgb(236, 234, 226));
		// Tile borders, so that panning and zooming can be seen.
		double cx = worldX(mCenter) - getWidth() / 2.0;
		double cy = worldY(mCenter) - getHeight() / 2.0;
		for (double x = -(cx % TILE_SIZE); x < getWidth(); x += TILE_SIZE) {
			canvas.drawLine((float) x, 0, (float) x, getHeight(), mGridPaint);
		}
		for (double y = -(cy % TILE_SIZE); y < getHeight(); y += TILE_SIZE) {
			canvas.drawLine(0, (float) y, getWidth(), (float) y, mGridPaint);
		}
		for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		List<Overlay> overlays = new ArrayList<Overlay>(mOverlays);
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(event, this)) {
				return true;
			}
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = x;
			mDownY = mLastY = y;
			mDragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.hypot(x - mDownX, y - mDownY) > mTouchSlop) {
				mDragging = true;
			}
			if (mDragging) {
				setCenter(mProjection.fromPixels(Math.round(getWidth() / 2f - (x - mLastX)),
						Math.round(getHeight() / 2f - (y - mLastY))));
				mLastX = x;
				mLastY = y;
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!mDragging) {
				GeoPoint point = mProjection.fromPixels(Math.round(x), Math.round(y));
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(point, this)) {
						break;
					}
				}
				performClick();
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	private double worldSize() {
		return (double) TILE_SIZE * (1 << mZoomLevel);
	}

	private double worldX(GeoPoint point) {
		return (point.getLongitudeE6() / 1E6 + 180) / 360 * worldSize();
	}

	private double worldY(GeoPoint point) {
		double lat = Math.toRadians(point.getLatitudeE6() / 1E6);
		return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * worldSize();
	}

	private class MercatorProjection implements Projection {
		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			out.x = (int) Math.round(worldX(in) - worldX(mCenter) + getWidth() / 2.0);
			out.y = (int) Math.round(worldY(in) - worldY(mCenter) + getHeight() / 2.0);
			return out;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			double wx = worldX(mCenter) + x - getWidth() / 2.0;
			double wy = worldY(mCenter) + y - getHeight() / 2.0;
			double lon = wx / worldSize() * 360 - 180;
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize()))));
			return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
		}
	}
}
