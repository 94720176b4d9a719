/*
 * Imports an older SQLite database into the current book, content and media stores on a background
 * thread. doInBackground first runs init, which checks the user, picks the old database file,
 * opens it through OldDbHelper and caches the names of its content tables. It then runs
 * importOldData, which turns each undeleted topic into a Book and its content rows into Content
 * and Media records, and finally mvOldDbFile, which closes the helper and renames the shared old
 * file to a per-user name. Status text goes through publishProgress to the optional dialog and
 * listener, and onPostExecute closes the helper and reports the result.
 */
package cn.privodor.happibox.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;

import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.data.FileAdapter;
import cn.privodor.happibox.data.PreferenceAdapter;
import cn.privodor.happibox.db.BookDbAdapter;
import cn.privodor.happibox.db.ContentDbAdapter;
import cn.privodor.happibox.db.MediaDbAdapter;
import cn.privodor.happibox.model.Book;
import cn.privodor.happibox.model.Content;
import cn.privodor.happibox.model.Media;
import cn.brivotor.recollection.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/*
 * 本类用于导入旧版本的数据库，将旧数据库的记录转换到新的数据库里。
 */
public class ImportOldDbTask extends AsyncTask<Void, String, Boolean> {
	/**
	 * The shared old database file; once imported, it is renamed to the per-user name built by
	 * getUserOldDbName.
	 */
	public static final String OLD_DB_NAME     = "recollection.db";
	public static final String OLD_DB_NEW_NAME = "recollection.old.db";
    /**
     * Names of the old tables matching content_%, filled once in init and walked in full by
     * contentOld2New for every topic.
     */
    private List<String> contentTablenames;
	/**
	 * OldDbHelper passes this version, and its onCreate and onUpgrade are empty, so opening the
	 * file leaves its schema untouched.
	 */
	public static final int OLD_DB_VERSION = 3;
	/**
	 * Codes from the old content_type column; only photo, GPS, video, music and voice yield Media,
	 * story rows expand to their members, and text rows get no Media.
	 */
	public static final int CONTENT_TYPE_ALL        =  0;
	public static final int CONTENT_TYPE_TEXT       =  1;
	public static final int CONTENT_TYPE_PHOTO      =  2;
	public static final int CONTENT_TYPE_VIDEO      =  3;
	public static final int CONTENT_TYPE_GPS        =  4;
	public static final int CONTENT_TYPE_MUSIC      =  5;
	public static final int CONTENT_TYPE_VOICE      =  6;
	public static final int CONTENT_TYPE_STORY      =  7;
	public static final int CONTENT_TYPE_THUMBNAIL  =  8;

	private OldDbHelper oldDBHelper;
	private FileAdapter mFileAdapter;
	private Context mContext;
	private int mUserID;
	private ProgressDialog mDialog;
	/**
	 * Set by start(boolean) before execute; the dialog calls in onPreExecute, onProgressUpdate and
	 * onPostExecute all check it.
	 */
	private boolean mShowDialog = true;
	private PreferenceAdapter preferencexAdapter;
	private OnImportOldDbListener mOnImportOldDbListener;
	/**
	 * The current user ID is read once here; a value of 0 makes init fail before any file is
	 * looked at.
	 */
	public ImportOldDbTask(Context context) {
		mContext = context;
		mDialog = new ProgressDialog(mContext);
		preferencexAdapter = PreferenceAdapter.getInstance(mContext);
		mUserID = preferencexAdapter.getCurrentUserID();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
        // On failure nothing is imported or renamed; on success the result is always true,
        // whatever the individual media copies did.
        if (!init()) {
			mDialog.dismiss();
			return false;
		} else {
			// The import must run before the rename, because mvOldDbFile closes the helper and
			// moves the file the queries read.
			importOldData();
			mvOldDbFile();
			return true;
		}
	}

    @Override
    protected void onPreExecute() {
        if (mShowDialog) {
            showProgressDialog();
        }
        if (mOnImportOldDbListener != null) {
			mOnImportOldDbListener.onPreExecute();
		}
    }
    /**
     * Looks up a localized string resource and fills in its arguments through Util.
     */
    private String rString(int id,Object... params){
        return Util.getLocaleString(mContext, id, params);
    }
	@Override
	protected void onPostExecute(Boolean result) {
        if (mShowDialog) {
            mDialog.dismiss();
        }

		// The helper may already be closed by mvOldDbFile, and it is null when init failed before
		// choosing a file.
		if (oldDBHelper != null) {
			oldDBHelper.close();
		}

        if (mOnImportOldDbListener != null) {
			mOnImportOldDbListener.onPostExecute(result);
		}
	}

	@Override
	protected void onProgressUpdate(String... values) {
        if (mShowDialog) {
            // Only the first message reaches the dialog, while the listener receives every value.
            mDialog.setMessage(values[0]);
        }
        if (mOnImportOldDbListener != null) {
            mOnImportOldDbListener.onProgressUpdate(values);
        }
	}

	/**
	 * When no shared old database exists, copies the asset of the same name into the app's
	 * database directory, creating the directory first; I/O errors are only printed.
	 */
	public void copyTestDB() {
		if (!isExistOldDB()) {
			AssetManager assetManager = mContext.getAssets();
			try {
				File parent = mContext.getDatabasePath(ImportOldDbTask.OLD_DB_NAME).getParentFile();
				if (parent != null) {
					Util.logD("mkdir " + parent.getAbsolutePath());
					parent.mkdirs();
				}
				InputStream fis =  assetManager.open(ImportOldDbTask.OLD_DB_NAME);
				OutputStream fos = new FileOutputStream(mContext.getDatabasePath(ImportOldDbTask.OLD_DB_NAME));
				byte[] buff = new byte[1024];
				int readed;
				// read returns -1 at end of stream, so the loop stops once nothing more is read.
				while ((readed = fis.read(buff)) > 0) {
					fos.write(buff, 0, readed);
				}
				fis.close();
				fos.close();
				Util.logD(ImportOldDbTask.OLD_DB_NAME + " copied");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

/*
 * 初始化，获取用户ID，确认旧数据库存在，建立相关对象
 */
	public boolean init() {
		// The user check comes first, and the shared file is preferred over the per-user one;
		// isExistUserOldDB can rename a file as a side effect.
		if (mUserID == 0) {
			publishProgress(rString(R.string.please_connect_network));
			return false;
		}
		else
		if (isExistOldDB()) {
			oldDBHelper = new OldDbHelper(mContext, OLD_DB_NAME);
		} else if (isExistUserOldDB()){
			oldDBHelper = new OldDbHelper(mContext, getUserOldDbName());
		} else {
			publishProgress(rString(R.string.old_data_not_found));
			return false;
		}
		SQLiteDatabase db = null;
		// A null database is reported as a read failure and stops the import.
		db = oldDBHelper.getReadableDatabase();
        if (db == null) {
            publishProgress(rString(R.string.read_old_data_failed));
            return false;
        }
		mFileAdapter = new FileAdapter(mContext);
        // Cached here so contentOld2New does not query sqlite_master again for each topic.
        contentTablenames = getAllContentTableName();
		return true;
	}

	private void importOldData() {
        BookDbAdapter bookDbAdapter = BookDbAdapter.getInstance(mContext);
        List<Topic> topicList = selectTopics();
        for (Topic topic: topicList) {
        	// Each Book is inserted before its contents, so the Content and Media rows can point
        	// at its converted UUID.
        	Book book = new Book(topic.topicName, mUserID);
        	book.setBookUUID(oldUUIDToNew(topic.uuid));
			book.setSyncFlag(1);
			bookDbAdapter.insertBook(book);
        	contentOld2New(topic.topidId, book.getBookUUID());
        }
	}

	/**
	 * For each cached table, the topic's top-level rows become Content records. A story row
	 * gathers its members through story_relation, and each member becomes a Media record under the
	 * story's content. Any other non-text row becomes a single Media record under its own content.
	 * Media that fail to copy return null and are skipped.
	 */
	public void contentOld2New(int topicId, String bookUUID) {
		ContentDbAdapter newContentDbAdapter = ContentDbAdapter.getInstance(mContext);
		MediaDbAdapter mediaDbAdapter = MediaDbAdapter.getInstance(mContext);

		int size = contentTablenames.size();
		for(int i = 0; i < size; i++) {
			String tableName = contentTablenames.get(i);

			List<OldContent> oldContentList = selectAllOldContent(tableName, topicId);
			for (OldContent oldContent : oldContentList) {
				Content newContent = new Content(oldUUIDToNew(oldContent.mUUID), oldContent.mCreatedDate, bookUUID,
						oldContent.mTitle, oldContent.mDescription, oldContent.mLevelFlag,
						oldContent.mLockFlag, oldContent.mParams, mUserID, oldContent.mCreatedTime,
						mUserID, oldContent.mUpdateTime, oldContent.mDeleteFlag, 1);
				newContentDbAdapter.insertContent(newContent);

				if (oldContent.mContentType != CONTENT_TYPE_TEXT) {
					if (oldContent.mContentType == CONTENT_TYPE_STORY) {
						String key = oldContent.toStoryKey();
						List<OldContent> oldContentInStoryList = selectContentsInStory(key);
						for (OldContent oldContentInStory: oldContentInStoryList) {
							Media media = oldContentToMedia(oldContentInStory, bookUUID, newContent.getContentUUID());
							if (media != null) {
								mediaDbAdapter.replaceMedia(media);
							}
						}
					} else {
						Media media = oldContentToMedia(oldContent, bookUUID, newContent.getContentUUID());
						if (media != null) {
							mediaDbAdapter.replaceMedia(media);
						}
					}
					// The percentage follows the table index, not the row count: with 4 tables and
					// i = 1, 1 / 4 * 100 gives 25%. It is sent only for non-text rows and peaks at
					// (size - 1) / size.
					publishProgress(rString(R.string.restoring_data) + " " + (int)((double)i / size * 100) + "%...");
				}
			}
		}
	}

	private Media oldContentToMedia(final OldContent oldContent, String bookUUID, String contentUUID) {
		// A row with a non-empty story key keeps its description on the Media; standalone media
		// get "" because their description is already stored on the Content.
		Media newMedia = new Media(oldUUIDToNew(oldContent.mUUID), contentUUID, bookUUID,
				"", "", "", 0,
				(oldContent.mStoryKey == null || oldContent.mStoryKey.length() <= 0 ? "" : oldContent.mDescription),
				oldContent.mParams, mUserID, oldContent.mCreatedTime, mUserID, oldContent.mUpdateTime,
				oldContent.mDeleteFlag, 2);

		Uri uri = null;
		// Photo and GPS rows are saved as jpg images through copyImage, and a failed copy returns
		// null.
		if (oldContent.mContentType == CONTENT_TYPE_PHOTO || oldContent.mContentType == CONTENT_TYPE_GPS) {
			if (oldContent.mContentType == CONTENT_TYPE_PHOTO) {
				newMedia.setMediaType(1);
			} else if (oldContent.mContentType == CONTENT_TYPE_GPS) {
				newMedia.setMediaType(4);
			}
			String extensionName = "jpg";
			File mediaFile = mFileAdapter.getMediaFile(bookUUID, newMedia.getMediaUUID(), extensionName);
			uri = Util.copyImage(mContext, Uri.parse(oldContent.mContentURI), mediaFile, 1024, 90);
			if (uri != null) {
				newMedia.setMediaUri(uri);
				// newThumbnail returns "" when no thumbnail could be made and null when the move
				// fails; only null leaves the thumbnail URL unset.
				String thumbnailUrl = newThumbnail(bookUUID, newMedia.getMediaUUID(), uri);
				if (thumbnailUrl != null) {
					newMedia.setThumbnailURL(thumbnailUrl);
				}
			} else {
				return null;
			}
		} else if (oldContent.mContentType == CONTENT_TYPE_MUSIC || oldContent.mContentType == CONTENT_TYPE_VOICE ||
				oldContent.mContentType == CONTENT_TYPE_VIDEO) {
			// Video, music and voice files are copied through copyMediaFile into files named with
			// the mp4, mp3 or 3gp extension.
			String extensionName = "";
			if (oldContent.mContentType == CONTENT_TYPE_VIDEO) {
				newMedia.setMediaType(2);
				extensionName = "mp4";
			} else if (oldContent.mContentType == CONTENT_TYPE_MUSIC) {
				newMedia.setMediaType(5);
				extensionName = "mp3";
			} else if (oldContent.mContentType == CONTENT_TYPE_VOICE) {
				newMedia.setMediaType(3);
				extensionName = "3gp";
			}
			File mediaFile = mFileAdapter.getMediaFile(bookUUID, newMedia.getMediaUUID(), extensionName);
			uri = Util.copyMediaFile(mContext, Uri.parse(oldContent.mContentURI), mediaFile);
			if (uri != null) {
				newMedia.setMediaUri(uri);
			} else {
				return null;
			}
		} else {
			// Text, story, thumbnail, "all" and unknown types produce no Media.
			return null;
		}
		return newMedia;
	}

	/**
	 * Makes a temporary thumbnail from the copied image, moves it to the book's media location
	 * under the thumb_jpg extension, and returns that file's URI string.
	 */
	private String newThumbnail(String bookUUID, String mediaUUID, Uri uri) {
		Uri tmpThumbnail = Util.saveThumbnail(mContext, uri);
		if (tmpThumbnail == null) {
			return "";
		}

		File thumbnailFile = mFileAdapter.getMediaFile(bookUUID, mediaUUID, "thumb_jpg");
		if (thumbnailFile == null) {
			return "";
		}

		Uri thumbnailUri = Uri.fromFile(thumbnailFile);
		boolean result = mFileAdapter.move(tmpThumbnail, thumbnailUri);
		Util.logD("new thumbnail,  url = " + thumbnailUri.getPath());
		return (result ? thumbnailUri.toString() : null );
	}

    //目前旧content表是按月分的，名字为content_YYYYMM
    public String getContentTableName(Calendar date) {
        String table_name = "";
        // Calendar.MONTH is zero-based, so month index 2 becomes "03" after the +1, and the year
        // is padded to four digits; a fixed locale keeps the digits independent of the device
        // setting.
        table_name = String.format(Locale.CHINA, "content_%04d%02d",
                date.get(Calendar.YEAR),
                date.get(Calendar.MONTH) + 1);
        return table_name;
    }

    /**
     * Returns the undeleted rows linked to a story key. Each story_relation row gives a content ID
     * and date, the date chooses the monthly table, and tables that do not exist are skipped.
     * Without a story_relation table the list is empty.
     */
    public List<OldContent> selectContentsInStory(String storyKey) {
        List<OldContent> contentList = new ArrayList<OldContent>();
        if (!isTableExist("story_relation")) {
            return contentList;
        }
        SQLiteDatabase db = oldDBHelper.getReadableDatabase();
        String sql_story = "select * from story_relation where story_key = ? ";
        String sql = "";
        String table_name = "";
        Cursor cursor_story = db.rawQuery(sql_story, new String[] {storyKey});
        Cursor cursor;
        String content_id;
        Calendar content_date;
        while(cursor_story.moveToNext()){
        	content_id = String.valueOf(cursor_story.getInt(cursor_story.getColumnIndexOrThrow(
                    "content_id")));
        	content_date = Util.millisToCalendar(cursor_story.getLong(cursor_story
					.getColumnIndexOrThrow("content_date")));
        	table_name = getContentTableName(content_date);
        	if (!isTableExist(table_name)) {
        		continue;
        	}
        	sql = "select * from " + table_name
            + " where delete_flag = 0 and content_id = ?";
        	cursor = db.rawQuery(sql, new String[] {content_id});
        	cursorToOldContents(cursor, contentList);
        	cursor.close();
        }
        cursor_story.close();
        return contentList;
    }

	/**
	 * Story members, which have a non-null story_key, are left out here because they are imported
	 * through their story row instead.
	 */
	private List<OldContent> selectAllOldContent(String tableName, int topicId) {
        List<OldContent> contentList = new ArrayList<OldContent>();
        if (!isTableExist(tableName)) {
            return contentList;
        }
        SQLiteDatabase db = oldDBHelper.getReadableDatabase();
        String sql = "select * from " + tableName
                + " where delete_flag = 0  and story_key is null"
                + " and topic_id = ?";
        Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(topicId)});
        cursorToOldContents(cursor, contentList);
        cursor.close();
		return contentList;
	}

    /**
     * Every row is added. If reading a column throws, the rest of that object stays null, but the
     * object is still appended.
     */
    private void cursorToOldContents(Cursor cursor, List<OldContent> contentList) {
        while (cursor.moveToNext()) {
            OldContent content = new OldContent();
            try {
                content.mContentID = cursor.getInt(cursor.getColumnIndex("content_id"));
                content.mCreatedDate = Util.millisToCalendar(cursor.getLong(
                        cursor.getColumnIndex("created_date")));
                content.mCreatedTime = Util.millisToCalendar(cursor.getLong(
                        cursor.getColumnIndex("created_time")));
                content.mUpdateTime = Util.millisToCalendar(cursor.getLong(
                        cursor.getColumnIndex("updated_time")));
                content.mContentType = cursor.getInt(cursor.getColumnIndex("content_type"));
                content.mTitle = cursor.getString(cursor.getColumnIndex("title"));
                content.mDescription = cursor.getString(cursor.getColumnIndex("description"));
                content.mContentURI = cursor.getString(cursor.getColumnIndex("content_uri"));
                content.mThumbnailURI = cursor.getString(cursor.getColumnIndex("thumbnail_uri"));
                content.mTopicID = cursor.getInt(cursor.getColumnIndex("topic_id"));
                content.mLevelFlag = cursor.getInt(cursor.getColumnIndex("level_flag"));
                content.mLockFlag = cursor.getInt(cursor.getColumnIndex("lock_flag"));
                content.mDeleteFlag = cursor.getInt(cursor.getColumnIndex("delete_flag"));
                content.mStoryKey = cursor.getString(cursor.getColumnIndex("story_key"));
                content.mParams = cursor.getString(cursor.getColumnIndex("params"));
                content.mUUID = cursor.getString(cursor.getColumnIndex("uuid"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            contentList.add(content);
        }
    }

    /**
     * Lists the undeleted topics in topic_id order; each row is appended even if reading its
     * columns throws.
     */
    private List<Topic> selectTopics() {
        SQLiteDatabase db = oldDBHelper.getReadableDatabase();
        List<Topic> list = new ArrayList<Topic>();
        if (!isTableExist("topic")) {
        	return list;
        }
        String sql = "select * from topic where delete_flag = 0 order by topic_id";
        Cursor cursor = db.rawQuery(sql, null);
        while(cursor.moveToNext()){
        	Topic topic = new Topic();
            try {
                topic.topidId =
                        cursor.getInt(cursor.getColumnIndexOrThrow("topic_id"));
                topic.topicName =
                		cursor.getString(cursor.getColumnIndexOrThrow("topic_name"));
                topic.uuid = cursor.getString(cursor.getColumnIndex("uuid"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            list.add(topic);
        }
        cursor.close();
        return list;
    }

    /**
     * Collects the name of every table in sqlite_master that matches the LIKE pattern content_%.
     */
    public ArrayList<String> getAllContentTableName(){
        ArrayList<String> result = new ArrayList<String>();
        SQLiteDatabase db = oldDBHelper.getReadableDatabase();
        if (db != null) {
            Cursor c = db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' and tbl_name like 'content_%'",
                                   new String[] {});
            while(c.moveToNext()){
                String tableName = c.getString(c.getColumnIndex("tbl_name"));
                result.add(tableName);
            }
            c.close();
        }
        return result;
    }

	/**
	 * Compares the name exactly and is true when sqlite_master returns at least one row.
	 */
	public boolean isTableExist(String tableName) {
		boolean result = false;
        SQLiteDatabase db = oldDBHelper.getReadableDatabase();
	    if (db != null) {
	        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                                        new String[] {tableName});
	        int count = cursor.getCount();
	        cursor.close();
	        if (count > 0) {
	            result = true;
	        }
	    }
	    return result;
	}

	public boolean isExistOldDB() {
		File oldDatabaseFile = mContext.getDatabasePath(OLD_DB_NAME);
		return oldDatabaseFile.exists();
	}

	/**
	 * If the generic old file exists, it is renamed to the per-user name and the result of the
	 * rename is returned; otherwise the method reports whether the per-user file is already there.
	 */
	public boolean isExistUserOldDB() {
		File tmpFile = mContext.getDatabasePath("recollection.old.db");
		boolean result = true;
		if (tmpFile.exists()) {
			File userOldDbFile = mContext.getDatabasePath(getUserOldDbName());
			result = tmpFile.renameTo(userOldDbFile);
		} else {
			File userOldDbFile = mContext.getDatabasePath(getUserOldDbName());
			if(userOldDbFile.exists())
				Util.logD("recollection" + mUserID + ".old.db" + " exists");
			else
				Util.logD("recollection" + mUserID + ".old.db"+ " not exists");
			result = userOldDbFile.exists();
		}
		return result;
	}

	private final String getUserOldDbName() {
		// For user ID 42, for example, this gives "recollection42.old.db".
		return "recollection" + mUserID + ".old.db";
	}
	/**
	 * Closes the helper before renaming so the file is not open, then gives the shared file the
	 * per-user name. Later runs then find it through isExistUserOldDB instead of isExistOldDB; the
	 * rename result is ignored.
	 */
	private void mvOldDbFile() {
		if (oldDBHelper != null) {
			oldDBHelper.close();
		}
		File oldDbFile = mContext.getDatabasePath(OLD_DB_NAME);
		if (oldDbFile.exists()) {
			File userOldDbFile = mContext.getDatabasePath(getUserOldDbName());
			oldDbFile.renameTo(userOldDbFile);
			Util.logD("mvDbFile " + userOldDbFile.getAbsolutePath());
		}
	}
/*
 * 将旧的UUID区别新生成的UUID
 */
	private String oldUUIDToNew(String string) {
		// An old UUID is read as a base62 millisecond timestamp followed by a 3-character
		// sequence. The result joins the base62 user ID, the base62 seconds (millis / 1000) and
		// the unchanged sequence, encoded with length arguments 4 and 6. For example, "abcdeXYZ"
		// splits into the timestamp "abcde" and the sequence "XYZ". A null or too-short value gets
		// a freshly generated UUID instead.
		if (string != null && string.length() >= 3) {
			String userId = Util.base62Encoding(mUserID, 4);

			String timestamp = string.substring(0, string.length() - 3);
			long millis = Util.base62Decoding(timestamp);
			timestamp = Util.base62Encoding(millis / 1000L, 6);


			String sequence = string.substring(string.length() - 3, string.length());

			return userId + timestamp + sequence;
		}
		return Util.generateBookUUID(mUserID);
	}


	public void start() {
		// The plain start shows the progress dialog.
		start(true);
	}
	public void start(boolean showDialog) {
		// An AsyncTask runs only once, so calls made after the task has started are ignored.
		if (this.getStatus() == AsyncTask.Status.PENDING) {
			mShowDialog = showDialog;
			this.execute();
		}
	}

    public void showProgressDialog() {
        mDialog.setCancelable(false);
        mDialog.setMessage(rString(R.string.importing));
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDialog.show();
    }

    /**
     * The listener is optional; every callback checks it for null.
     */
    public void setOnImportOldDbListener(final OnImportOldDbListener onImportOldDbListener) {
		mOnImportOldDbListener = onImportOldDbListener;
	}

    /**
     * Holds one row of the old topic table; topidId stores topic_id.
     */
    private static class Topic{
        public String topicName;
        public int    topidId;
        public String uuid;
    }

    protected static class OldContent {
        public Integer mContentID;
        public Calendar mCreatedDate;
        public Calendar mCreatedTime;
        public Calendar mUpdateTime;
        public Integer mContentType;
        public String mTitle;
        public String mDescription;
        public String mContentURI;
        public String mThumbnailURI;
        public Integer mTopicID;
        public Integer mLevelFlag;
        public Integer mLockFlag;
        public Integer mDeleteFlag;
        public String mStoryKey;
        public String mParams;
        public String mUUID;

        /**
         * Rebuilds the key used in story_relation.story_key from the content ID and the
         * created-date millis; for example, ID 7 and 1000 ms give "7_1000".
         */
        public String toStoryKey() {
            return mContentID + "_" +
            				   Util.calendarToMillis(mCreatedDate);
        }
    }

	/**
	 * Opens an existing old database file by name; its empty callbacks leave the file as it is.
	 */
	public static class OldDbHelper extends SQLiteOpenHelper {
	    public OldDbHelper(Context context, String dbName) {
	        super(context, dbName, null, OLD_DB_VERSION);

	    }

	    @Override
	    public void onCreate(SQLiteDatabase db) {

	    }

	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    }
	}

	/**
	 * Mirrors the task's phases so a caller can follow the import without relying on the dialog.
	 */
	public interface OnImportOldDbListener {
		void onPreExecute();
		void onPostExecute(boolean isSuccess);
		void onProgressUpdate(String... messages);
	}
}
