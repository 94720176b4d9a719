/*
 * Stores Media objects as rows of one SQLite table, media, keyed by media_uuid, and reads them
 * back. Callers share one adapter obtained through getInstance. Writes bind values through
 * execSQL, and every read passes its cursor to readCursorToMediaList, which builds one Media per
 * row. Calendar fields are saved as millis with Util.calendarToMillis and restored with
 * Util.millisToCalendar. Rows carry a sync_flag and a delete_flag: mediasSyncFinished resets every
 * sync_flag to 0 and then purges rows whose delete_flag is above 0. Per-user counts on
 * created_member feed the total and monthly limit checks, whose limits come from KVDbAdapter.
 */
package cn.privodor.happibox.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.model.Content;
import cn.privodor.happibox.model.ContentWithMediaList;
import cn.privodor.happibox.model.Media;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MediaDbAdapter extends DbAdapter {
	
	/**
	 * The one shared adapter, created lazily by getInstance and kept in this static field for the
	 * life of the process.
	 */
	private static MediaDbAdapter sMediaDbAdapter = null;

	/**
	 * Builds the adapter on the first call from the application context, so no shorter-lived
	 * context is held. If no instance exists yet and c is null, it returns null instead, so first
	 * callers must check for null. Once an instance exists, the argument is ignored.
	 */
	public static synchronized MediaDbAdapter getInstance(Context c) {
		if (sMediaDbAdapter == null) {
			if (c == null) {
				return null;
			}

			sMediaDbAdapter = new MediaDbAdapter(c.getApplicationContext());
		}

		return sMediaDbAdapter;
	}

	private MediaDbAdapter(Context c) {
		super(c);
	}

	@Override
	protected void createTable(SQLiteDatabase database) {
		// IF NOT EXISTS makes repeated calls harmless. Readers find columns by name, so the order
		// of columns here does not affect them.
		database.execSQL("CREATE TABLE IF NOT EXISTS " + "media("
				+ "media_uuid " + "\t\tTEXT PRIMARY KEY, " + "content_uuid"
				+ "\t\tTEXT, " + "book_uuid " + "\t\t\tTEXT, "
				+ "media_url " + "\t\t\tTEXT, " + "media_md5 "
				+ "\t\t\tTEXT, " + "thumbnail_url" + "\t\tTEXT, "
				+ "media_type " + "\t\tINTEGER, " + "description " + "\t\tINTEGER, "
				+ "params" + "\t\t\t\tTEXT, " + "created_member" + "\t\tINTEGER, "
				+ "created_time" + "\t\tLONG, " + "updated_member" + "\t\tINTEGER, "
				+ "updated_time" + "\t\tLONG, " + "delete_flag" + "\t\tINTEGER, " 
				+ "sync_flag " + "\t\t\tINTEGER" + " )");
	}

	/**
	 * REPLACE removes any row with the same media_uuid and inserts the new one. The result is the
	 * rowid SQLite gives that insert, not the UUID. It returns 0 if the database is null, if any
	 * of the three UUIDs is null, or if any exception is caught. The fifteen bound values must
	 * stay in the same order as the fifteen column names.
	 */
	public int replaceMedia(Media media) {
		try {
			SQLiteDatabase database = getWritableDatabase();
			if (database == null) {
				Util.logE("can not getWritableDatabase");
				return 0;
			}
			if (media.getMediaUUID() == null) {
				Util.logE("can not replace a media without media_uuid");
				return 0;
			}
			if (media.getContentUUID() == null) {
				Util.logE("can not replace a media without content_uuid");
				return 0;
			}
			if (media.getBookUUID() == null) {
				Util.logE("can not replace a media without book_uuid");
				return 0;
			}
			database.execSQL(
					"replace into media "
							+ "(media_uuid, "
							+ "content_uuid, "
							+ "book_uuid, "
							+ "media_url, "
							+ "media_md5, "
							+ "thumbnail_url, "
							+ "media_type, "
							+ "description, "
							+ "params, "
							+ "created_member, "
							+ "created_time, "
							+ "updated_member, "
							+ "updated_time, "
							+ "delete_flag, "
							+ "sync_flag"
							+ ")" + "values" + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
					new Object[] { media.getMediaUUID(),
							media.getContentUUID(), media.getBookUUID(),
							media.getMediaURL(), media.getMediaMD5(),
							media.getThumbnailURL(), media.getMediaType(),
							media.getDescription(), media.getParams(),
							media.getCreatedMember(),
							Util.calendarToMillis(media.getCreatedTime()),
							media.getUpdatedMember(),
							Util.calendarToMillis(media.getUpdatedTime()),
							media.getDeleteFlag(), media.getSyncFlag()});
			// LAST_INSERT_ROWID belongs to this connection, so reading it straight after the
			// REPLACE yields the implicit rowid just assigned, even though the declared key is
			// TEXT.
			Cursor cursor = database.rawQuery("select LAST_INSERT_ROWID() ",
					null);
			// The SELECT always yields exactly one row, so moving to the first row is enough
			// before reading column 0.
			cursor.moveToFirst();

			int rowID = cursor.getInt(0);
			cursor.close();
			return rowID;
		} catch (Exception e) {
			Util.logE(e.getMessage());
		}
		return 0;
	}

	/**
	 * Deletes the row for good rather than setting delete_flag. It returns 1 even when no row
	 * matched. With a null UUID it returns 0, and any exception is logged and also gives 0.
	 */
	public int deleteMedia(Media media) {
		try {
			SQLiteDatabase database = getWritableDatabase();
			if (media.getMediaUUID() == null) {
				Util.logE("can not delete a media without media_uuid");
				return 0;
			}
			database.execSQL("delete from media where " + "media_uuid = ?",
					new Object[] { media.getMediaUUID() });
			return 1;
		} catch (Exception e) {
			Util.logE(e.getMessage());
			return 0;
		}
	}

	/**
	 * Has the same checks and bindings as replaceMedia, but uses a plain INSERT. An existing
	 * media_uuid breaks the primary key, so execSQL throws and the method logs the error and
	 * returns 0. Success returns 1, not a rowid.
	 */
	public int insertMedia(Media media) {
		try {
			SQLiteDatabase database = getWritableDatabase();
			if (database == null) {
				Util.logE("can not getWritableDatabase");
				return 0;
			}
			if (media.getMediaUUID() == null) {
				Util.logE("can not insert a media without media_uuid");
				return 0;
			}
			if (media.getContentUUID() == null) {
				Util.logE("can not insert a media without content_uuid");
				return 0;
			}
			if (media.getBookUUID() == null) {
				Util.logE("can not insert a media without book_uuid");
				return 0;
			}
			database.execSQL(
					"insert into media "
							+ "(media_uuid, "
							+ "content_uuid, "
							+ "book_uuid, "
							+ "media_url, "
							+ "media_md5, "
							+ "thumbnail_url, "
							+ "media_type, "
							+ "description, "
							+ "params, "
							+ "created_member, "
							+ "created_time, "
							+ "updated_member, "
							+ "updated_time, "
							+ "delete_flag, "
							+ "sync_flag"
							+ ")" + "values" + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
					new Object[] { media.getMediaUUID(),
							media.getContentUUID(), media.getBookUUID(),
							media.getMediaURL(), media.getMediaMD5(),
							media.getThumbnailURL(), media.getMediaType(),
							media.getDescription(), media.getParams(),
							media.getCreatedMember(),
							Util.calendarToMillis(media.getCreatedTime()),
							media.getUpdatedMember(),
							Util.calendarToMillis(media.getUpdatedTime()),
							media.getDeleteFlag(), media.getSyncFlag()});
			return 1;
		} catch (Exception e) {
			Util.logE(e.getMessage());
			return 0;
		}
	}

	/**
	 * Because media_uuid is the primary key, at most one row matches, and the result is null when
	 * none does. delete_flag is not checked, so flagged rows are still returned.
	 */
	public Media selectMediaByUUID(String mediaUUID) {
		SQLiteDatabase database = getReadableDatabase();
		List<Media> mediaList = new ArrayList<Media>();

		Cursor cursor = database.rawQuery("select * from media where "
				+ "media_uuid = ?", new String[] { mediaUUID });
		readCursorToMediaList(cursor, mediaList);
		cursor.close();

		return 0 < mediaList.size() ? mediaList.get(0) : null;
	}

	/**
	 * The flag is bound as text. SQLite converts it to match the INTEGER column, so a value of 1
	 * finds rows stored as 1. Rows with delete_flag set are included.
	 */
	public List<Media> selectUpdatedMediaList(int sync_flag) {
		SQLiteDatabase database = getReadableDatabase();
		List<Media> mediaList = new ArrayList<Media>();
		Cursor cursor = database.rawQuery("select * from " + "media"
				+ " where " + "sync_flag = ?",
				new String[] { String.valueOf(sync_flag) });

		readCursorToMediaList(cursor, mediaList);

		cursor.close();
		return mediaList;
	}

	public List<Media> selectMediaFileNotFoundList() {
		SQLiteDatabase database = getReadableDatabase();
		List<Media> mediaList = new ArrayList<Media>();
		// Selects live rows of media_type 1 or 4 whose media_url or thumbnail_url is the empty
		// string. A NULL value does not match = '', so such rows are left out.
		Cursor cursor = database
				.rawQuery("select * from " + "media"
						+ " where " + "media_type in(?,?) and delete_flag = 0 "
						+ "   and ( media_url =''" + " or thumbnail_url = '') ",
						new String[] { String.valueOf(1),
								String.valueOf(4) });

		readCursorToMediaList(cursor, mediaList);
		cursor.close();
		return mediaList;
	}

	public List<Media> selectMediaListByContentUUID(String contentUUID) {
		SQLiteDatabase database = getReadableDatabase();
		List<Media> mediaList = new ArrayList<Media>();
		// Only rows with delete_flag 0 are returned, oldest first by created_time.
		Cursor cursor = database.rawQuery("select * from " + "media"
				+ " where " + "content_uuid = ? and delete_flag = 0"
				+ " order by created_time", new String[] { contentUUID });
		readCursorToMediaList(cursor, mediaList);

		cursor.close();
		return mediaList;
	}

	/**
	 * Deletes every row of the content whatever its delete_flag. It returns true even when nothing
	 * matched, and false only when an exception is caught.
	 */
	public boolean deleteMediaListByContentUUID(String contentUUID) {
		boolean success = true;
		try {
			SQLiteDatabase database = getWritableDatabase();

			database.execSQL("delete from media where content_uuid = ?",
					new String[] { contentUUID });
		} catch (Exception e) {
			Util.logE(e.getMessage());
			success = false;
		}

		return success;
	}

	/**
	 * Same as the two-argument overload, but it collects the rows into a new list.
	 */
	private List<Media> readCursorToMediaList(Cursor cursor) {
		List<Media> mediaList = new ArrayList<Media>();
		readCursorToMediaList(cursor, mediaList);
		return mediaList;
	}

	/**
	 * Reads on from the cursor's current position to the end and appends one Media per row. The
	 * caller still owns and closes the cursor. The arguments must follow the order of the Media
	 * constructor's parameters.
	 */
	private void readCursorToMediaList(Cursor cursor, List<Media> mediaList) {
		while (cursor.moveToNext()) {
			Media row = new Media(
					cursor.getString(cursor.getColumnIndexOrThrow("media_uuid")),
					cursor.getString(cursor
							.getColumnIndexOrThrow("content_uuid")),
					cursor.getString(cursor.getColumnIndexOrThrow("book_uuid")),
					cursor.getString(cursor.getColumnIndexOrThrow("media_url")),
					cursor.getString(cursor.getColumnIndexOrThrow("media_md5")),
					cursor.getString(cursor
							.getColumnIndexOrThrow("thumbnail_url")),
					cursor.getInt(cursor.getColumnIndexOrThrow("media_type")),
					cursor.getString(cursor.getColumnIndexOrThrow("description")),
					cursor.getString(cursor.getColumnIndexOrThrow("params")),
					cursor.getInt(cursor.getColumnIndexOrThrow("created_member")),
					Util.millisToCalendar(cursor.getLong(cursor
							.getColumnIndex("created_time"))),
					cursor.getInt(cursor.getColumnIndexOrThrow("updated_member")),
					Util.millisToCalendar(cursor.getLong(cursor
							.getColumnIndex("updated_time"))),
					cursor.getInt(cursor.getColumnIndexOrThrow("delete_flag")),
					cursor.getInt(cursor.getColumnIndexOrThrow("sync_flag")));

			mediaList.add(row);
		}
	}	
		
	/**
	 * Counts the user's rows with delete_flag 0, with no time bound.
	 */
	public int selectOwnMediaCount(int userID) {
		return selectOwnMediaCount(userID, null);
	}

	/**
	 * When month is given, the count keeps only created_time in the range from the start of that
	 * month up to, but not including, the start of the next, in the default time zone. For
	 * example, a month of 15 March gives 1 March 00:00:00.000 and 1 April. COUNT always returns
	 * one row, so the 0 default only holds if the cursor is empty.
	 */
	public int selectOwnMediaCount(int userID, Calendar month) {
		SQLiteDatabase database = getReadableDatabase();

		String str_sql = "select count(*) as media_count from media where delete_flag =0 and created_member = ? ";
		String[] str_args;
		if (month != null) {
			Calendar thisMonth = Calendar.getInstance();
			// This set call leaves the milliseconds that Calendar.getInstance captured, which is
			// why the next line clears them.
			thisMonth.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH),
					1, 0, 0, 0);
			thisMonth.set(Calendar.MILLISECOND, 0);
			// The upper bound starts from thisMonth and moves one month on. Calendar.add carries
			// December over into January of the next year.
			Calendar nextMonth = Util.copyCalendar(thisMonth);
			nextMonth.add(Calendar.MONTH, 1);
			str_sql += " and  created_time >= ? and created_time < ?";
			str_args = new String[] { String.valueOf(userID),
					String.valueOf(Util.calendarToMillis(thisMonth)),
					String.valueOf(Util.calendarToMillis(nextMonth)) };
		} else {
			str_args = new String[] { String.valueOf(userID) };
		}
		Cursor cursor = database.rawQuery(str_sql, str_args);

		int mediaCount = 0;
		if (cursor.moveToNext()) {
			mediaCount = cursor.getInt(cursor.getColumnIndex("media_count"));
		}
		cursor.close();
		return mediaCount;
	}

	/**
	 * First resets every sync_flag to 0 and ignores that result. It then removes all rows whose
	 * delete_flag is above 0. The return is 1 when the delete ran and 0 when it threw, whether or
	 * not the reset worked.
	 */
	public int mediasSyncFinished() {
		updateAllMediaSyncFlag(0);
		try {
			SQLiteDatabase database = getWritableDatabase();
			database.execSQL("delete from media where delete_flag > 0", new Object[] {});
		} catch (Exception e) {
			Util.logE(e.getMessage());
			return 0;
		}
		return 1;
	}

	/**
	 * There is no WHERE clause, so every row in the table is changed.
	 */
	public int updateAllMediaSyncFlag(Integer sync_flag) {
		try {
			SQLiteDatabase database = getWritableDatabase();
			if (database == null) {
				Util.logE("can not getWritableDatabase");
				return 0;
			}
			database.execSQL("update " + "media"
					+ " set sync_flag = ?", new Object[] { sync_flag });
			return 1;
		} catch (Exception e) {
			Util.logE(e.getMessage());
			return 0;
		}
	}

	/**
	 * Returns 1 even when no row has this UUID, and 0 only on a null database or an exception.
	 */
	public int updateMediaSyncFlagByMediaUUID(String mediaUUID,
			Integer sync_flag) {
		try {
			SQLiteDatabase database = getWritableDatabase();
			if (database == null) {
				Util.logE("can not getWritableDatabase");
				return 0;
			}
			database.execSQL("update " + "media" + " set sync_flag = ?"
					+ " where media_uuid = ?", new Object[] { sync_flag,
					mediaUUID });
			return 1;
		} catch (Exception e) {
			Util.logE(e.getMessage());
			return 0;
		}
	}
	
	
	/**
	 * Runs one query per content, so N contents cost N queries. Each media list holds only live
	 * rows, oldest first, and the output keeps the input order. An empty input gives an empty
	 * list.
	 */
	public List<ContentWithMediaList> bindMediaListToContentList(
			List<Content> contentList) {
		int N = contentList.size();
		List<ContentWithMediaList> contentWithMediaListList = new ArrayList<ContentWithMediaList>(N);
		for (int i = 0; i < N; ++i) {
			ContentWithMediaList contentWithMediaList = new ContentWithMediaList();
			contentWithMediaList.content = contentList.get(i);
			contentWithMediaList.mediaList = selectMediaListByContentUUID(contentWithMediaList.content.getContentUUID());
			contentWithMediaListList.add(contentWithMediaList);
		}
		return contentWithMediaListList;
	}
	
    /**
     * The result is true once the count reaches the limit. For example, 100 rows against a limit
     * of 100 gives true.
     */
    public boolean isMediaUsageTotalLimit(int userID) {
        int totalMedias = selectOwnMediaCount(userID);
        int totalMediaLimit = KVDbAdapter.getInstance(mContext).getTotalMediaLimit();
        return totalMedias >= totalMediaLimit;
    }

    /**
     * Calendar.getInstance supplies the current month, so only this month's rows are compared with
     * the monthly limit.
     */
    public boolean isMediaUsageMonthlyLimit(int userID) {
        int monthlyMedias = selectOwnMediaCount(userID, Calendar.getInstance());
        int monthlyMediaLimit = KVDbAdapter.getInstance(mContext).getMonthlyMediaLimit();
        return monthlyMedias >= monthlyMediaLimit;
    }

	/**
	 * Every row is returned, including those with delete_flag set.
	 */
	public List<Media> selectAllMedias() {
		SQLiteDatabase database = getReadableDatabase();
		Cursor cursor = database.rawQuery("select * from " + "media", new String[]{});
		List<Media> mediaList = readCursorToMediaList(cursor);
		cursor.close();
		return mediaList;
	}
}
