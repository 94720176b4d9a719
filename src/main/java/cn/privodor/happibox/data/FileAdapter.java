package cn.privodor.happibox.data;

import android.content.Context;
import android.net.Uri;

import cn.privodor.happibox.common.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Where the app keeps its files, all under the app's external files directory (so the camera and
 * crop apps can write there, and temp files can be renamed into the media folder):
 * tmp/ for temp files, media/&lt;book_uuid&gt;/&lt;media_uuid&gt;_&lt;suffix&gt; for media and
 * thumbnails, backup/ for the backups and theme/ for the custom background.
 */
public class FileAdapter {
	/**
	 * 24 h in milliseconds, 86,400,000.
	 */
	private static final long AUTO_BACKUP_INTERVAL_MS = 24L * 60 * 60 * 1000;
	private static FileAdapter sFileAdapter;
	private Context mContext;

	public static synchronized FileAdapter getInstance(Context context) {
		if (sFileAdapter == null) {
			// Nothing to build from; null is returned and not kept, so a later call with a context
			// still creates the instance.
			if (context == null) {
				return null;
			}
			// The application context is kept, so this long-lived instance never holds an
			// Activity.
			sFileAdapter = new FileAdapter(context.getApplicationContext());
		}
		return sFileAdapter;
	}

	public FileAdapter(Context context) {
		mContext = context;
	}

	/** The external app directory, or null when no external storage is mounted. */
	private File getRootDir() {
		return mContext.getExternalFilesDir(null);
	}

	private File getDir(String name) {
		File root = getRootDir();
		if (root == null) {
			return null;
		}
		File dir = new File(root, name);
		// An existing folder is reused; a failed mkdirs is logged and gives null, which every
		// caller takes as no storage.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			Util.logE("can not create " + dir.getPath());
			return null;
		}
		return dir;
	}

	/** A new empty file with that extension in the temp folder, or null. */
	public String getTempFilePath(String ext) {
		File dir = getDir("tmp");
		if (dir == null) {
			return null;
		}
		try {
			// createTempFile puts a unique part between "tmp" and the extension and creates the
			// empty file, so two callers never get the same path.
			return File.createTempFile("tmp", "." + ext, dir).getPath();
		} catch (IOException e) {
			Util.logE(e.getMessage());
			return null;
		}
	}

	/**
	 * The file of one media item: media/&lt;book_uuid&gt;/&lt;media_uuid&gt;_&lt;suffix&gt;, e.g.
	 * "abc_jpg" and "abc_thumb_jpg". A suffix given as "/mp3" or as a MIME type such as
	 * "audio/mpeg" keeps only its part after the last "/", and an empty one becomes "data".
	 */
	public File getMediaFile(String bookUUID, String mediaUUID, String suffix) {
		if (bookUUID == null || mediaUUID == null) {
			return null;
		}
		File dir = getDir("media" + File.separator + bookUUID);
		if (dir == null) {
			return null;
		}
		// lastIndexOf gives -1 when there is no "/", so the whole suffix is kept; "audio/mpeg"
		// gives "mpeg".
		String ext = suffix == null ? "" : suffix.substring(suffix.lastIndexOf('/') + 1);
		// Only letters, digits and "_" stay, so a suffix cannot add dots or path separators;
		// "thumb.jpg" becomes "thumbjpg".
		ext = ext.replaceAll("\\W", "");
		if (ext.length() == 0) {
			ext = "data";
		}
		return new File(dir, mediaUUID + "_" + ext);
	}

	/** Moves a local file, replacing the target; falls back to copy and delete across file systems. */
	public boolean move(Uri from, Uri to) {
		File src = new File(from.getPath());
		File dst = new File(to.getPath());
		if (!src.exists()) {
			return false;
		}
		// The target is removed first, as renameTo does not replace an existing file on every
		// platform.
		if (dst.exists()) {
			dst.delete();
		}
		if (src.renameTo(dst)) {
			return true;
		}
		try {
			// renameTo fails across file systems; the source is deleted only after the copy
			// succeeded.
			if (Util.saveStreamToFile(new FileInputStream(src), dst)) {
				src.delete();
				return true;
			}
		} catch (IOException e) {
			Util.logE(e.getMessage());
		}
		return false;
	}

	/** Deletes a file of the app's own folders; other Uris (a gallery photo) are left alone. */
	public boolean delete(Uri uri) {
		if (uri == null || !"file".equalsIgnoreCase(uri.getScheme()) || uri.getPath() == null) {
			return false;
		}
		File root = getRootDir();
		File file = new File(uri.getPath());
		// The trailing separator keeps a sibling folder sharing the root's prefix from passing,
		// and the root itself is never deleted.
		if (root == null || !file.getAbsolutePath().startsWith(root.getAbsolutePath() + File.separator)) {
			return false;
		}
		return file.delete();
	}

	public String getBgImagePath() {
		File dir = getDir("theme");
		if (dir == null) {
			// Falls back to internal storage so a background can still be set without external
			// storage.
			dir = mContext.getFilesDir();
		}
		return new File(dir, "bg_my.jpg").getPath();
	}

	/** A file of the backup folder; it does not depend on the user, as the current user is looked up in it. */
	public String getBackupPath(String fileName) {
		File dir = getDir("backup");
		if (dir == null) {
			return null;
		}
		return new File(dir, fileName).getPath();
	}

	/** The current user's full backup; kept in the internal files folder when no external storage is mounted. */
	public File getJsonBackupFile() {
		return getUserBackupFile("");
	}

	/** Written first, then renamed onto getJsonBackupFile(); same folder. */
	public File getTmpJsonBackupFile() {
		return getUserBackupFile(".tmp");
	}

	private File getUserBackupFile(String tail) {
		int userID = PreferenceAdapter.getInstance(mContext).getCurrentUserID();
		// e.g. user 12 gives "backup12.json" and "backup12.json.tmp".
		String name = "backup" + userID + ".json" + tail;
		String path = getBackupPath(name);
		// Both files follow this rule, so the temp file lands next to the final one.
		return path == null ? new File(mContext.getFilesDir(), name) : new File(path);
	}

	public boolean isExistBackupFile() {
		return getJsonBackupFile().exists();
	}

	/** True when the backup is missing or older than a day. */
	public boolean shouldAutoBackup() {
		File file = getJsonBackupFile();
		return !file.exists()
				|| System.currentTimeMillis() - file.lastModified() > AUTO_BACKUP_INTERVAL_MS;
	}
}
