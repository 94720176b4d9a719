package cn.privodor.happibox.lib;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * An in-memory LRU cache of decoded bitmaps (emoji by resource id, thumbnails by file path),
 * sized to an eighth of the app's memory class. Evicted bitmaps are not recycled, because views
 * and spans may still draw them.
 */
public class BitmapCache {
	private static LruCache<String, Bitmap> sCache;

	public static synchronized void initCache(int memoryClassMb) {
		// The limit is in bytes, to match sizeOf; a memory class of 64 MB gives 64 * 1024 * 1024 /
		// 8 = 8,388,608 bytes.
		int maxBytes = memoryClassMb * 1024 * 1024 / 8;
		sCache = new LruCache<String, Bitmap>(maxBytes) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// For example, a 100x100 ARGB_8888 bitmap has 400 row bytes, so it counts as
				// 40,000 bytes.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	/** The cached bitmap, or null (also before initCache and for a recycled bitmap). */
	public static synchronized Bitmap getBitmap(String key) {
		if (sCache == null) {
			return null;
		}
		Bitmap bitmap = sCache.get(key);
		// A bitmap recycled elsewhere would throw when drawn, so its entry is dropped and the
		// caller decodes again.
		if (bitmap != null && bitmap.isRecycled()) {
			sCache.remove(key);
			return null;
		}
		return bitmap;
	}

	public static synchronized void putBitmap(String key, Bitmap bitmap) {
		if (sCache != null && key != null && bitmap != null) {
			sCache.put(key, bitmap);
		}
	}
}
