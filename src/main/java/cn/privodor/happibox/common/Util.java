package cn.privodor.happibox.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.privodor.happibox.data.FileAdapter;
import cn.privodor.happibox.db.UserPrefDbAdapter;
import cn.privodor.happibox.model.Content;
import cn.brivotor.recollection.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

/**
 * Static helpers shared by the whole app. Times are kept in milliseconds locally and sent to the
 * server in seconds. An all-day date is stored at 00:00:01, a timed one always has second 0.
 */
public final class Util {
	private static final String TAG = "recollection";
	private static final String BASE62 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	private static final int SEQUENCE_LENGTH = 3;
	private static final int THUMBNAIL_SIZE = 200;
	private static final String NOTIFICATION_CHANNEL = "recollection";
	private static final String HANDWRITE_FONT_ASSET = "fonts/font_face1.ttf";

	/**
	 * A random start makes ids from two process starts in the same second unlikely to collide.
	 */
	private static int sSequence = new Random().nextInt(62 * 62 * 62);
	private static boolean sFontLoaded = false;
	private static Typeface sTypeface = null;
	private static float sFontScale = 1.0f;

	private Util() {
	}

	// ---------------------------------------------------------------- logging, toasts, strings

	public static void logD(String msg) {
		if (Constants.DEBUG) {
			Log.d(TAG, String.valueOf(msg));
		}
	}

	public static void logE(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void toastShort(Context context, String text) {
		toast(context, text, Toast.LENGTH_SHORT);
	}

	public static void toastLong(Context context, String text) {
		toast(context, text, Toast.LENGTH_LONG);
	}

	private static void toast(Context context, String text, int duration) {
		// A null or empty text shows no toast.
		if (context == null || text == null || text.length() == 0) {
			return;
		}
		Toast.makeText(context, text, duration).show();
	}

	/**
	 * The string resource in the current locale, formatted only when arguments are given, so a
	 * date pattern such as "yyyy-MM-dd" is returned untouched.
	 */
	public static String getLocaleString(Context context, int resId, Object... formatArgs) {
		if (formatArgs == null || formatArgs.length == 0) {
			return context.getResources().getString(resId);
		}
		return context.getResources().getString(resId, formatArgs);
	}

	// ---------------------------------------------------------------- dates

	/** Epoch milliseconds, 0 for null. */
	public static long calendarToMillis(Calendar c) {
		return c == null ? 0 : c.getTimeInMillis();
	}

	/** Epoch seconds for the server, 0 for null. */
	public static long calendarToSeconds(Calendar c) {
		// Truncates: 1999 ms gives 1 s.
		return calendarToMillis(c) / 1000;
	}

	public static Calendar millisToCalendar(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return c;
	}

	public static Calendar copyCalendar(Calendar c) {
		return (Calendar) c.clone();
	}

	public static Calendar getNowCalendar() {
		return Calendar.getInstance();
	}

	/** Today as an all-day date: local 00:00:01.000. */
	public static Calendar getTodayCalendar() {
		Calendar c = Calendar.getInstance();
		setToWholeDayDate(c);
		return c;
	}

	/** An all-day date is marked by second 1; a timed one always has second 0. */
	public static boolean isAllDay(Calendar c) {
		return c != null && c.get(Calendar.SECOND) == 1;
	}

	public static void setToWholeDayDate(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		// Second 1 is the all-day marker that isAllDay reads.
		c.set(Calendar.SECOND, 1);
		c.set(Calendar.MILLISECOND, 0);
	}

	public static void setToNotWholeDayDate(Calendar c) {
		// Second 0 keeps a timed date from reading as all-day.
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}

	public static String getDateTimeString(Calendar c, String pattern) {
		// A new formatter on each call, because SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(c.getTime());
	}

	/** The current Unix time in seconds. */
	public static long getNowTimestamp() {
		return System.currentTimeMillis() / 1000;
	}

	// ---------------------------------------------------------------- ids, hashes

	/** Lowercase hex MD5 of the UTF-8 bytes, as PHP's md5(). */
	public static String md5(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// & 0xff stops negative bytes from being sign-extended, so each byte prints as
				// exactly two hex digits.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String generateSyncKey() {
		// 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static String generateBookUUID(int userId) {
		return generateUUID(userId);
	}

	public static String generateContentUUID(int userId) {
		return generateUUID(userId);
	}

	public static String generateMediaUUID(int userId) {
		return generateUUID(userId);
	}

	/**
	 * 4 base62 digits of the user id, 6 of the current second and a 3-digit rolling sequence, so
	 * ids made in the same second differ. Example: user 1 gives "0001" + "1TCKi0" + "a3Z".
	 */
	private static String generateUUID(int userId) {
		int sequence;
		synchronized (Util.class) {
			// Wraps at 62^3 = 238328, so the sequence always fits in 3 digits.
			sSequence = (sSequence + 1) % (62 * 62 * 62);
			sequence = sSequence;
		}
		// Padding sets only a minimum width. A user id of 62^4 = 14776336 or more takes 5 digits
		// and makes the id longer.
		return base62Encoding(userId, 4) + base62Encoding(getNowTimestamp(), 6)
				+ base62Encoding(sequence, SEQUENCE_LENGTH);
	}

	/** Base-62 digits of a non-negative value, left-padded with "0" to at least length characters. */
	public static String base62Encoding(long value, int length) {
		StringBuilder sb = new StringBuilder();
		long v = value;
		// do-while so that 0 still gives one digit "0".
		do {
			sb.append(BASE62.charAt((int) (v % 62)));
			v /= 62;
		} while (v > 0);
		while (sb.length() < length) {
			sb.append('0');
		}
		return sb.reverse().toString();
	}

	public static long base62Decoding(String s) {
		long value = 0;
		for (int i = 0; i < s.length(); i++) {
			int digit = BASE62.indexOf(s.charAt(i));
			if (digit < 0) {
				throw new NumberFormatException("not base62: " + s);
			}
			// "0001" decodes to 1 and "10" to 62.
			value = value * 62 + digit;
		}
		return value;
	}

	/** "(?,?,?)" for n = 3. */
	public static String paramToSpaceHolder(int n) {
		// n = 0 gives "()".
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < n; i++) {
			sb.append(i == 0 ? "?" : ",?");
		}
		return sb.append(")").toString();
	}

	// ---------------------------------------------------------------- files, streams

	public static boolean string2File(String content, String path) {
		OutputStream out = null;
		try {
			// Overwrites any existing file.
			out = new FileOutputStream(path);
			out.write(content.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			logE(e.getMessage());
			return false;
		} finally {
			closeQuietly(out);
		}
	}

	public static String file2String(String path) {
		File file = new File(path);
		// A missing path or a directory gives null.
		if (!file.isFile()) {
			return null;
		}
		try {
			return inputStream2String(new FileInputStream(file));
		} catch (IOException e) {
			logE(e.getMessage());
			return null;
		}
	}

	public static String inputStream2String(InputStream in) {
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			copyStream(in, out);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			logE(e.getMessage());
			return null;
		} finally {
			// The stream is always closed here, so callers must not read it afterwards.
			closeQuietly(in);
		}
	}

	public static boolean saveStreamToFile(InputStream in, File file) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			copyStream(in, out);
			return true;
		} catch (IOException e) {
			logE(e.getMessage());
			return false;
		} finally {
			// This method closes both streams, including the caller's input.
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	private static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				logE(e.getMessage());
			}
		}
	}

	// ---------------------------------------------------------------- images

	/** Only the bounds (outWidth, outHeight) of the image, or null when it cannot be read. */
	public static BitmapFactory.Options getImageOptions(Context context, Uri uri) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Reads only the header sizes; no pixels are decoded.
		options.inJustDecodeBounds = true;
		InputStream in = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
		} catch (Exception e) {
			logE(e.getMessage());
			return null;
		} finally {
			closeQuietly(in);
		}
		// A failed decode leaves the sizes at -1, which gives null.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		return options;
	}

	public static Bitmap loadImage(Context context, Uri uri, int reqWidth, int reqHeight) {
		return loadImage(context, uri, reqWidth, reqHeight, false);
	}

	/**
	 * Decodes the image downsampled for a reqWidth x reqHeight box; a size that is not positive
	 * (MATCH_PARENT, WRAP_CONTENT, not yet measured) means the screen's. With fitBox the result
	 * is also scaled down to lie within the box. Null on failure.
	 */
	public static Bitmap loadImage(Context context, Uri uri, int reqWidth, int reqHeight,
			boolean fitBox) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int width = reqWidth > 0 ? reqWidth : dm.widthPixels;
		int height = reqHeight > 0 ? reqHeight : dm.heightPixels;
		Bitmap bitmap = decodeSampled(context, uri, width, height);
		if (bitmap != null && fitBox) {
			bitmap = scaleToFit(bitmap, width, height);
		}
		return bitmap;
	}

	private static Bitmap decodeSampled(Context context, Uri uri, int width, int height) {
		BitmapFactory.Options bounds = getImageOptions(context, uri);
		if (bounds == null) {
			return null;
		}
		// Example: a 4000x3000 image into a 1080x1920 box. 2000 >= 1080, so the sample becomes 2.
		// Then 1000 < 1080 and 750 < 1920 stop the loop, and the image decodes at 2000x1500.
		int sample = 1;
		// Halves while the image would still be at least as large as its fit in the box.
		while (bounds.outWidth / (sample * 2) >= width || bounds.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		InputStream in = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			return BitmapFactory.decodeStream(in, null, options);
		} catch (Exception e) {
			logE(e.getMessage());
		} catch (OutOfMemoryError e) {
			logE(e.getMessage());
		} finally {
			closeQuietly(in);
		}
		return null;
	}

	private static Bitmap scaleToFit(Bitmap bitmap, int width, int height) {
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		// Images are never scaled up.
		if (scale >= 1) {
			return bitmap;
		}
		// At least 1 pixel, so a very thin image still has both sides.
		int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
		try {
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
			// createScaledBitmap can return the same bitmap. Only a replaced source is recycled.
			if (scaled != bitmap) {
				bitmap.recycle();
			}
			return scaled;
		} catch (OutOfMemoryError e) {
			logE(e.getMessage());
			// If there is no memory for the copy, the larger original is returned.
			return bitmap;
		}
	}

	/** Re-encodes the image as a JPEG whose longest side is at most maxSide. */
	public static Uri copyImage(Context context, Uri src, File dst, int maxSide, int quality) {
		if (dst == null) {
			return null;
		}
		// Example with maxSide 200: a 4000x3000 image decodes at sample 16 to 250x187. Scaling by
		// 0.8 then gives 200x150.
		Bitmap bitmap = decodeSampled(context, src, maxSide, maxSide);
		if (bitmap == null) {
			return null;
		}
		bitmap = scaleToFit(bitmap, maxSide, maxSide);
		boolean saved = saveJpeg(bitmap, dst, quality);
		// The caller gets only the file uri, so the bitmap is no longer needed.
		bitmap.recycle();
		return saved ? Uri.fromFile(dst) : null;
	}

	/** A byte copy of an audio or video file (content:// or file://) to dst. */
	public static Uri copyMediaFile(Context context, Uri src, File dst) {
		if (dst == null || src == null) {
			return null;
		}
		try {
			InputStream in = context.getContentResolver().openInputStream(src);
			if (in == null || !saveStreamToFile(in, dst)) {
				return null;
			}
			return Uri.fromFile(dst);
		} catch (Exception e) {
			logE(e.getMessage());
			return null;
		}
	}

	/** A small JPEG of the image in a new temp file, to be moved to the media's thumbnail file. */
	public static Uri saveThumbnail(Context context, Uri image) {
		// Without a temp path, nothing is written.
		String path = FileAdapter.getInstance(context).getTempFilePath("jpg");
		if (path == null || image == null) {
			return null;
		}
		return copyImage(context, image, new File(path), THUMBNAIL_SIZE, 85);
	}

	public static boolean saveBitmap(Bitmap bitmap, File file) {
		return saveJpeg(bitmap, file, 100);
	}

	private static boolean saveJpeg(Bitmap bitmap, File file, int quality) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} catch (IOException e) {
			logE(e.getMessage());
			return false;
		} finally {
			closeQuietly(out);
		}
	}

	// ---------------------------------------------------------------- media display

	/** Icon of a media type: 1 photo, 2 video, 3 voice, 4 place, 5 music. */
	public static int getMediaIcon(int mediaType) {
		// Type 1 and any unknown type get the photo icon, while the text for an unknown type is
		// "".
		switch (mediaType) {
		case 2:
			return R.drawable.media_type_video;
		case 3:
			return R.drawable.media_type_audio;
		case 4:
			return R.drawable.location;
		case 5:
			return R.drawable.music;
		default:
			return R.drawable.media_type_img;
		}
	}

	public static String getMediaIconText(Context context, int mediaType) {
		switch (mediaType) {
		case 1:
			return getLocaleString(context, R.string.photo);
		case 2:
			return getLocaleString(context, R.string.video);
		case 3:
			return getLocaleString(context, R.string.voice);
		case 4:
			return getLocaleString(context, R.string.location);
		case 5:
			return getLocaleString(context, R.string.music);
		default:
			return "";
		}
	}

	// ---------------------------------------------------------------- list sizing

	public static void setListViewHeightBasedOnChildren(ListView listView) {
		setListViewHeightBasedOnChildren(listView, true);
	}

	/**
	 * Sets the list's height to the sum of its rows and dividers, so a list inside a ScrollView
	 * shows every row. With force false the height is assigned only when it changed, which keeps
	 * a call from onGlobalLayout from triggering layout again and again.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView, boolean force) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int width = listView.getWidth() - listView.getPaddingLeft() - listView.getPaddingRight();
		// Before layout the width is 0, so rows are measured without a width limit and wrapped
		// text can come out shorter than on screen.
		int widthSpec = width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int total = 0;
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			View item = adapter.getView(i, null, listView);
			// A row inflated without params gets the match-width, wrap-height params that ListView
			// itself would give it.
			if (item.getLayoutParams() == null) {
				item.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			item.measure(widthSpec, heightSpec);
			total += item.getMeasuredHeight();
		}
		// Dividers sit only between rows: n rows have n-1 dividers.
		if (count > 1) {
			total += listView.getDividerHeight() * (count - 1);
		}
		total += listView.getPaddingTop() + listView.getPaddingBottom();
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		if (params == null) {
			return;
		}
		if (force || params.height != total) {
			params.height = total;
			listView.setLayoutParams(params);
		}
	}

	// ---------------------------------------------------------------- notifications

	/** Tapping it opens the app's launcher screen. */
	public static void sendNotification(Context context, String title, String text, Calendar when,
			int id) {
		// getLaunchIntentForPackage can return null; the notification then has no tap action.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		sendNotification(context, title, text, when, id, intent);
	}

	public static void sendNotification(Context context, String title, String text, Calendar when,
			int id, Intent intent) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null) {
			return;
		}
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Android O and later drop notifications that have no channel, so it is created once,
			// on first use.
			if (nm.getNotificationChannel(NOTIFICATION_CHANNEL) == null) {
				nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
						getLocaleString(context, R.string.app_name),
						NotificationManager.IMPORTANCE_DEFAULT));
			}
			builder = new Notification.Builder(context, NOTIFICATION_CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(R.drawable.icon).setContentTitle(title).setContentText(text)
				.setWhen(calendarToMillis(when)).setShowWhen(true).setAutoCancel(true);
		if (intent != null) {
			// id as request code gives each notification its own PendingIntent.
			// FLAG_UPDATE_CURRENT replaces the extras of an earlier one with the same id.
			builder.setContentIntent(PendingIntent.getActivity(context, id, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		nm.notify(id, builder.build());
	}

	/** One notification per entry; a locked entry shows only its lock name. */
	public static void notifyContent(Context context, Content content) {
		String title;
		String text;
		if (content.isLocked()) {
			title = content.getLockName();
			text = "";
		} else {
			title = content.getTitleWithTime();
			text = content.getDescription();
		}
		sendNotification(context, title, text, content.getContentTime(),
				content.getContentUUID().hashCode());
	}

	public static void cancelAllNotification(Context context) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			nm.cancelAll();
		}
	}

	// ---------------------------------------------------------------- fonts

	/**
	 * Applies the user's font and text scale. Both are read once per process, as the settings say
	 * they take effect after a restart; a missing handwritten font leaves the default one.
	 */
	public static void setFontFace(Context context, TextView view) {
		// The layout editor preview has no database, so it is skipped.
		if (context == null || view.isInEditMode()) {
			return;
		}
		loadFont(context.getApplicationContext());
		if (sTypeface != null) {
			view.setTypeface(sTypeface);
		}
		if (sFontScale != 1.0f) {
			// getTextSize is in pixels, so setting pixels avoids applying density twice. Call this
			// once per view, because each call multiplies the current size again.
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() * sFontScale);
		}
	}

	private static synchronized void loadFont(Context context) {
		if (sFontLoaded) {
			return;
		}
		// Set before loading, so a font that fails to load is not tried again in this process.
		sFontLoaded = true;
		UserPrefDbAdapter prefs = UserPrefDbAdapter.getInstance(context);
		sFontScale = prefs.getFontSize();
		if (prefs.getFontFace().equals("font_face1")) {
			try {
				sTypeface = Typeface.createFromAsset(context.getAssets(), HANDWRITE_FONT_ASSET);
			} catch (RuntimeException e) {
				logE("handwrite font not available: " + e.getMessage());
			}
		}
	}

	// ---------------------------------------------------------------- errors

	/**
	 * A non-fatal error report, written to the error log with the reporting component; never
	 * throws, also for a null message.
	 */
	public static void reportError(Context context, String msg) {
		// A null message is logged as "null".
		String where = context == null ? "" : context.getClass().getSimpleName() + ": ";
		logE("reported error: " + where + msg);
	}
}
