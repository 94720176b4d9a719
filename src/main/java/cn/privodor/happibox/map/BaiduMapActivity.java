/*
 * Sets up the map manager first and, only if its init succeeds, the map view with a POI overlay
 * and a TouchOverlay that holds the marked point. Locating, searching and the near dialog all end
 * by moving the view and the marked point. A reverse geocode clears mNearLoaded until its answer
 * comes back through the public setters. returnPlace reads the marked point, city and district,
 * draws the map into a file and finishes with them as the result. The manager is started in
 * onResume, stopped in onPause and destroyed with the activity.
 */
package cn.privodor.happibox.map;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.data.FileAdapter;
import cn.privodor.happibox.widget.NearDialog;
import cn.brivotor.recollection.R;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKGeneralListener;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.PoiOverlay;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks a place on the map, or shows a stored one (extra view_only). A place is picked by
 * locating the device, by searching a keyword in a city, from the list of places near the marked
 * point, or by tapping the map. Done returns a JPEG snapshot of the map as the data Uri, with the
 * extras geopoint (int[]{latitudeE6, longitudeE6}), city and district.
 */
public class BaiduMapActivity extends MapActivity {

	private static final String BAIDU_MAP_KEY = "YOUR_BAIDU_MAP_KEY";
	/**
	 * Zoom level set when the map is first built; animateTo(point, zoomLevel) can change it later.
	 */
	private static final int DEFAULT_ZOOM = 15;

	/**
	 * Assigned before its init is tried, so even after a failed init onPause and onDestroy still
	 * reach stop and destroy.
	 */
	private BMapManager mBMapManager;
	private MapView mMapView;
	private PoiOverlay mPoiOverlay;
	/**
	 * Holds the marked point in lastGeoPoint, which returnPlace reads and replaces with the map
	 * centre when it is null.
	 */
	private TouchOverlay mTouchOverlay;
	private MKSearch mMKSearch;
	private LocationListener mLocationListener;
	/**
	 * Speech input dialog whose recognised text is appended to the keyword field.
	 */
	private RecognizerDialog isrDialog;

	private EditText tCity;
	private EditText tKeyword;
	private Button bSearch;
	private Button bCancel;
	private Button bLocate;
	private Button bNear;
	private Button bNext;
	private ImageButton bVoiceInput;

	/**
	 * Sent back as extras by returnPlace and shown as a toast by showStoredPlace; setDistrict also
	 * takes the name of a picked nearby place.
	 */
	private String mCity;
	private String mDistrict;
	/**
	 * The near dialog indexes this list by the clicked row's position, so its order must match the
	 * rows.
	 */
	private ArrayList<MKPoiInfo> mNearList;
	/**
	 * False from each reverseGeocode until setNearLoaded; while false, the near dialog only shows
	 * a fetching toast.
	 */
	private boolean mNearLoaded = false;
	/**
	 * While true, setCity keeps the city out of the search field.
	 */
	private boolean mViewOnly = false;
	/**
	 * Built lazily by getLocationMark and then reused.
	 */
	private Bitmap mLocationMark;

	private String rString(int id, Object... args) {
		return Util.getLocaleString(this, id, args);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBMapManager = new BMapManager(getApplication());
		// On failure the activity cancels and returns before any view exists, so init and
		// setListener never run.
		if (!mBMapManager.init(BAIDU_MAP_KEY, new MKGeneralListener() {
			@Override
			public void onGetNetworkState(int error) {
				Util.toastShort(BaiduMapActivity.this, rString(R.string.network_error));
			}

			@Override
			public void onGetPermissionState(int error) {
				Util.toastShort(BaiduMapActivity.this, rString(R.string.no_permission));
			}
		})) {
			Util.toastShort(this, rString(R.string.baidu_map_init_failed));
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}
		initMapActivity(mBMapManager);
		setContentView(R.layout.baidu_map);
		init();
		setListener();

		// Read after init and setListener, because showStoredPlace needs the map view, the touch
		// overlay and the buttons it hides.
		mViewOnly = getIntent().getBooleanExtra("view_only", false);
		if (mViewOnly) {
			showStoredPlace();
		}
	}

	private void init() {
		mMapView = (MapView) findViewById(R.id.mpBaiduMapView);
		mMapView.setBuiltInZoomControls(true);
		mMapView.getController().setZoom(DEFAULT_ZOOM);

		tCity = (EditText) findViewById(R.id.city_auto_complete_text_view);
		tKeyword = (EditText) findViewById(R.id.etBaiduMapSearch);
		bSearch = (Button) findViewById(R.id.bBaiduMapSearch);
		bVoiceInput = (ImageButton) findViewById(R.id.voice_input);
		bCancel = (Button) findViewById(R.id.bBaiduMapCancel);
		bLocate = (Button) findViewById(R.id.bBaiduMapLocate);
		bNear = (Button) findViewById(R.id.bBaiduMapNear);
		bNext = (Button) findViewById(R.id.bBaiduMapNext);

		// The overlays exist before the search listener, which takes the POI overlay at once.
		mPoiOverlay = new PoiOverlay(this, mMapView);
		mTouchOverlay = new TouchOverlay(this);
		mMapView.getOverlays().add(mPoiOverlay);
		mMapView.getOverlays().add(mTouchOverlay);

		mMKSearch = new MKSearch();
		mMKSearch.init(mBMapManager, new MySearchListener(this));

		isrDialog = new RecognizerDialog(this, "appid=YOUR_APP_ID");
		isrDialog.setEngine("sms", null, null);

		mLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				// Updates are removed on the first callback, so one tap on Locate yields a single
				// fix, null or not.
				mBMapManager.getLocationManager().removeUpdates(this);
				if (location == null) {
					Util.toastShort(BaiduMapActivity.this, rString(R.string.locate_failed));
					return;
				}
				// Degrees are scaled to the integer microdegrees GeoPoint takes, truncating: a
				// latitude of 39.9042 becomes 39904200.
				GeoPoint point = new GeoPoint((int) (location.getLatitude() * 1E6),
						(int) (location.getLongitude() * 1E6));
				animateTo(point);
				mTouchOverlay.setGeoPoint(point);
				reverseGeocode(point);
			}
		};
	}

	private void setListener() {
		bCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});

		bLocate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.toastShort(BaiduMapActivity.this, rString(R.string.locating));
				// Each tap registers the same listener again; it removes itself on its first fix.
				mBMapManager.getLocationManager().requestLocationUpdates(mLocationListener);
			}
		});

		bSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});

		bNear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNearDialog();
			}
		});

		bNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnPlace();
			}
		});

		bVoiceInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is set anew on each tap; the first result of each batch is appended
				// after any text already in the keyword field.
				isrDialog.setListener(new RecognizerDialogListener() {
					@Override
					public void onResults(ArrayList<RecognizerResult> results, boolean isLast) {
						tKeyword.append(results.get(0).text);
					}

					@Override
					public void onEnd(SpeechError error) {
					}
				});
				isrDialog.show();
			}
		});
	}

	/**
	 * View mode: the stored point is centred and marked; nothing can be searched or returned.
	 */
	private void showStoredPlace() {
		findViewById(R.id.map_head).setVisibility(View.GONE);
		bNear.setVisibility(View.GONE);
		bNext.setVisibility(View.GONE);
		bLocate.setVisibility(View.GONE);

		// mViewOnly is already true here, so setCity stores the city without filling the search
		// field.
		setCity(getIntent().getStringExtra("city"));
		setDistrict(getIntent().getStringExtra("district"));
		int[] geopoint = getIntent().getIntArrayExtra("geopoint");
		// Only a two-element array is used; without one the map keeps its default centre and
		// nothing is marked.
		if (geopoint != null && geopoint.length == 2) {
			GeoPoint point = new GeoPoint(geopoint[0], geopoint[1]);
			mMapView.getController().setCenter(point);
			mTouchOverlay.setGeoPoint(point);
			mMapView.invalidate();
		}
		// Null parts count as empty, so with neither city nor district there is no toast; with
		// both, they are joined with no separator.
		String place = (mCity != null ? mCity : "") + (mDistrict != null ? mDistrict : "");
		if (!place.equals("")) {
			Util.toastShort(this, place);
		}
	}

	private void search() {
		// Both fields are trimmed, an empty city is reported before an empty keyword, and the
		// search starts only with both; results arrive later through the search listener.
		String city = tCity.getText().toString().trim();
		String keyword = tKeyword.getText().toString().trim();
		if (city.length() < 1) {
			Util.toastShort(this, rString(R.string.please_input_city));
		} else if (keyword.length() < 1) {
			Util.toastShort(this, rString(R.string.please_input_place_keyword));
		} else {
			Util.toastShort(this, rString(R.string.search_in, city, keyword));
			mMKSearch.poiSearchInCity(city, keyword);
		}
	}

	private void showNearDialog() {
		// A tap between a reverse geocode and setNearLoaded only shows the fetching toast, so a
		// list from the previous point is never offered.
		if (!mNearLoaded) {
			Util.toastShort(this, rString(R.string.fetching));
			return;
		}
		final NearDialog nearDialog = new NearDialog(this);
		// The listener has to be set before show, because NearDialog attaches it in onCreate.
		nearDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MKPoiInfo poi = mNearList.get(position);
				animateTo(poi.pt);
				// The picked place's name replaces the district; the city stays as last set.
				setDistrict(poi.name);
				mTouchOverlay.setGeoPoint(poi.pt);
				mMapView.invalidate();
				nearDialog.dismiss();
			}
		});
		nearDialog.show();
	}

	/**
	 * The picked point is the marked one, or the map centre when nothing is marked.
	 */
	private void returnPlace() {
		GeoPoint point = mTouchOverlay.lastGeoPoint;
		if (point == null) {
			point = mMapView.getMapCenter();
		}
		// The snapshot comes first; if it fails the activity stays open and no result is set.
		Uri snapshot = saveSnapshot();
		if (snapshot == null) {
			Util.toastShort(this, rString(R.string.create_dir_failed));
			return;
		}
		Intent data = new Intent();
		data.setData(snapshot);
		// Latitude first, the order showStoredPlace reads back: geopoint[0] is latitude,
		// geopoint[1] longitude.
		data.putExtra("geopoint", new int[] { point.getLatitudeE6(), point.getLongitudeE6() });
		// City and district may be null when no reverse geocode has answered.
		data.putExtra("city", mCity);
		data.putExtra("district", mDistrict);
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	/**
	 * Null when the map has no size yet, when no temp path is given, or when saving fails;
	 * otherwise a file Uri of the JPEG.
	 */
	private Uri saveSnapshot() {
		int width = mMapView.getWidth();
		int height = mMapView.getHeight();
		if (width <= 0 || height <= 0) {
			return null;
		}
		String path = FileAdapter.getInstance(getApplicationContext()).getTempFilePath("jpg");
		if (path == null) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Drawing the MapView onto a bitmap canvas captures the map with its overlays as currently
		// drawn.
		mMapView.draw(new Canvas(bitmap));
		File file = new File(path);
		boolean saved = Util.saveBitmap(bitmap, file);
		// Recycled right after saving, since only the file is used afterwards.
		bitmap.recycle();
		return saved ? Uri.fromFile(file) : null;
	}

	public PoiOverlay getPoiOverlay() {
		return mPoiOverlay;
	}

	public void setCity(String city) {
		mCity = city;
		// A null city still clears mCity but leaves the field as it was; tCity is checked in case
		// this runs before init has found the views.
		if (city != null && tCity != null && !mViewOnly) {
			tCity.setText(city);
		}
	}

	public void setDistrict(String district) {
		mDistrict = district;
	}

	public void setNearList(ArrayList<MKPoiInfo> list) {
		mNearList = list;
	}

	public List<MKPoiInfo> getNearList() {
		return mNearList;
	}

	public void setNearLoaded() {
		mNearLoaded = true;
	}

	public void animateTo(GeoPoint point) {
		mMapView.getController().animateTo(point);
		mMapView.invalidate();
	}

	public void animateTo(GeoPoint point, int zoomLevel) {
		// Zoom is set before the animated move, so the map arrives at the new level.
		mMapView.getController().setZoom(zoomLevel);
		animateTo(point);
	}

	public void updateOverlay(Overlay overlay) {
		// An overlay already on the map is not added twice; the map is redrawn either way.
		if (!mMapView.getOverlays().contains(overlay)) {
			mMapView.getOverlays().add(overlay);
		}
		mMapView.invalidate();
	}

	/**
	 * The answer comes to MySearchListener.onGetAddrResult, which fills city, district and the
	 * nearby list again.
	 */
	public void reverseGeocode(GeoPoint point) {
		// Cleared first so showNearDialog waits for this point's answer instead of offering the
		// old list.
		mNearLoaded = false;
		mMKSearch.reverseGeocode(point);
	}

	/**
	 * A red pin, its tip at the bottom centre, as TouchOverlay places it.
	 */
	public Bitmap getLocationMark() {
		// The pin is 20 dp wide and 30 dp tall: at density 2, size is 40 and the bitmap 40 by 60
		// px, the circle of radius 20 fills the top 40 px, and the triangle runs from (5, 28) and
		// (35, 28) down to the tip at (20, 60).
		if (mLocationMark == null) {
			float density = getResources().getDisplayMetrics().density;
			int size = (int) (20 * density);
			mLocationMark = Bitmap.createBitmap(size, size * 3 / 2, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(mLocationMark);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(0xFFDD0000);
			float r = size / 2f;
			Path path = new Path();
			path.moveTo(r * 0.25f, r * 1.4f);
			path.lineTo(r, size * 1.5f);
			path.lineTo(r * 1.75f, r * 1.4f);
			path.close();
			canvas.drawPath(path, paint);
			canvas.drawCircle(r, r, r, paint);
			paint.setColor(Color.WHITE);
			// The white dot of 0.4 times the radius must be drawn after the circle so it lies on
			// top.
			canvas.drawCircle(r, r, r * 0.4f, paint);
		}
		return mLocationMark;
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mBMapManager != null) {
			mBMapManager.start();
		}
	}

	@Override
	protected void onPause() {
		if (mBMapManager != null) {
			mBMapManager.stop();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mBMapManager != null) {
			if (mLocationListener != null) {
				// Pending location updates are removed before destroy, in case Locate was tapped
				// and no fix arrived.
				mBMapManager.getLocationManager().removeUpdates(mLocationListener);
			}
			mBMapManager.destroy();
		}
		super.onDestroy();
	}
}
