package cn.privodor.happibox.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.model.UserPref;

import com.baidu.pcs.BaiduPCSActionInfo;
import com.baidu.pcs.BaiduPCSClient;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's preferences, one row per name. Local changes get sync_flag 1 and are posted to the
 * server; rows downloaded from the server are stored with sync_flag 0.
 */
public class UserPrefDbAdapter extends DbAdapter {

	public static final String UNSELECTED_BOOK_UUID_LIST = "unselected_book_uuid_list";
	public static final String DEFAULT_SHOW_PAGE = "default_show_page";
	public static final String TITLE_START_WITH_TIME = "title_start_with_time";
	public static final String FONT_FACE = "font_face";
	public static final String FONT_SIZE = "font_size";
	public static final String CONTENT_SORT = "content_sort";
	/** Stored by the server after the netdisk is bound (baidu/authorize.php) and fetched with the other prefs. */
	public static final String BAIDU_STORAGE_ACCESS_TOKEN = "baidu_storage_access_token";

	private static UserPrefDbAdapter sUserPrefDbAdapter;

	public static synchronized UserPrefDbAdapter getInstance(Context context) {
		if (sUserPrefDbAdapter == null) {
			if (context == null) {
				return null;
			}
			sUserPrefDbAdapter = new UserPrefDbAdapter(context.getApplicationContext());
		}
		return sUserPrefDbAdapter;
	}

	private UserPrefDbAdapter(Context context) {
		super(context);
	}

	@Override
	protected void createTable(SQLiteDatabase db) {
		// pref_name is the primary key, so "replace" overwrites the one row of a name while
		// "insert" fails on an existing one.
		String sql = "CREATE TABLE IF NOT EXISTS user_pref(" +
				"pref_name 		TEXT PRIMARY KEY, " +
				"pref_value		TEXT, " +
				"sync_flag 		INTEGER " +
				")";
		db.execSQL(sql);
	}

	public int insertUserPref(UserPref userPref) {
		return writeUserPref("insert", userPref);
	}

	public int insertOrUpdateUserPref(UserPref userPref) {
		return writeUserPref("replace", userPref);
	}

	private int writeUserPref(String verb, UserPref userPref) {
		try {
			SQLiteDatabase database = getWritableDatabase();
			if (database == null) {
				Util.logE("can not getWritableDatabase");
				return 0;
			}
			// SQLite accepts a null TEXT primary key, so a nameless row is refused here.
			if (null == userPref.getPrefName()) {
				Util.logE("can not " + verb + " a user_pref without pref_name");
				return 0;
			}
			// The verb comes only from the two callers above; the values are bound, not pasted.
			database.execSQL(verb + " into user_pref (pref_name, pref_value, sync_flag)values(?,?,?)",
					new Object[]{userPref.getPrefName(), userPref.getPrefValue(), userPref.getSyncFlag()});
			// 1 means written, 0 any failure; no row count is returned.
			return 1;
		} catch (Exception e) {
			Util.logE(e.getMessage());
		}
		return 0;
	}

	/**
	 * Setting 0 makes every row count as posted, so selectUpdatedUserPref then returns nothing.
	 */
	public int updateAllUserPrefSyncFlag(Integer sync_flag) {
		try {
			SQLiteDatabase database = getWritableDatabase();
			if (database == null) {
				Util.logE("can not getWritableDatabase");
				return 0;
			}
			database.execSQL("update user_pref set sync_flag = ?", new Object[]{sync_flag});
			return 1;
		} catch (Exception e) {
			Util.logE(e.getMessage());
		}
		return 0;
	}

	public List<UserPref> selectAllUserPref() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from user_pref", new String[]{});
		return readCursorToUserPrefList(cursor);
	}

	public List<UserPref> selectUpdatedUserPref() {
		SQLiteDatabase db = getReadableDatabase();
		// sync_flag above 0 marks rows changed locally and not yet posted.
		Cursor cursor = db.rawQuery("select * from user_pref where sync_flag > 0", new String[]{});
		return readCursorToUserPrefList(cursor);
	}

	private List<UserPref> readCursorToUserPrefList(Cursor cursor) {
		List<UserPref> userPrefList = new ArrayList<UserPref>();
		while (cursor.moveToNext()) {
			userPrefList.add(new UserPref(
					cursor.getString(cursor.getColumnIndexOrThrow("pref_name")),
					cursor.getString(cursor.getColumnIndexOrThrow("pref_value")),
					cursor.getInt(cursor.getColumnIndexOrThrow("sync_flag"))));
		}
		cursor.close();
		return userPrefList;
	}

	/** The value, or null when the pref was never set. */
	public String getPref(String name) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("select pref_value from user_pref where pref_name = ?",
				new String[]{name});
		String value = null;
		// At most one row, as pref_name is the key.
		if (cursor.moveToNext()) {
			value = cursor.getString(0);
		}
		cursor.close();
		return value;
	}

	/** A local change, so it is marked to be posted to the server. */
	public int setPref(String name, String value) {
		return insertOrUpdateUserPref(new UserPref(name, value, 1));
	}

	private String getPref(String name, String defaultValue) {
		String value = getPref(name);
		return value == null ? defaultValue : value;
	}

	/** The books hidden from the lists; books not listed count as selected. */
	public String[] getUnSelectedBookUUIDList() {
		String value = getPref(UNSELECTED_BOOK_UUID_LIST);
		// An empty value gives an empty array, where "".split(",") would give one empty UUID.
		if (value == null || value.length() == 0) {
			return new String[0];
		}
		// e.g. "a,b" gives [a, b]; nothing is trimmed, so " b" does not match "b".
		return value.split(",");
	}

	public boolean isBookSelected(String[] unselectedUUIDs, String bookUUID) {
		// null counts as no book hidden.
		if (unselectedUUIDs != null) {
			for (String uuid : unselectedUUIDs) {
				if (uuid.equals(bookUUID)) {
					return false;
				}
			}
		}
		return true;
	}

	/** "calendar" or "timeline" (the default). */
	public String getDefaultShowPage() {
		// A missing or any other value gives "timeline".
		return "calendar".equals(getPref(DEFAULT_SHOW_PAGE)) ? "calendar" : "timeline";
	}

	public void setDefaultShowPage(String page) {
		setPref(DEFAULT_SHOW_PAGE, page);
	}

	/** "1" when a new title starts with the current time, otherwise "0". */
	public String getTitleStartWithTime() {
		return "1".equals(getPref(TITLE_START_WITH_TIME)) ? "1" : "0";
	}

	public void setTitleStartWithTime(String value) {
		setPref(TITLE_START_WITH_TIME, value);
	}

	/** "font_face1" for the handwritten font, otherwise "font_face0". */
	public String getFontFace() {
		return "font_face1".equals(getPref(FONT_FACE)) ? "font_face1" : "font_face0";
	}

	public void setFontFace(String value) {
		setPref(FONT_FACE, value);
	}

	/** The text scale, 1.0 for 100 %. */
	public float getFontSize() {
		try {
			// A missing pref gives "1.0"; an unparsable one falls to the catch below.
			return Float.parseFloat(getPref(FONT_SIZE, "1.0"));
		} catch (NumberFormatException e) {
			return 1.0f;
		}
	}

	public void setFontSize(String value) {
		setPref(FONT_SIZE, value);
	}

	/** "asc" (oldest first, the default) or "desc"; it is pasted into SQL, so nothing else is returned. */
	public String getContentSort() {
		return "desc".equalsIgnoreCase(getPref(CONTENT_SORT)) ? "desc" : "asc";
	}

	public String getBaiduStorageAccessToken() {
		return getPref(BAIDU_STORAGE_ACCESS_TOKEN);
	}

	/** Asks the netdisk whether the stored token is accepted; runs network I/O, so call it off the UI thread. */
	public boolean isBaiduStorageAccess() {
		String token = getBaiduStorageAccessToken();
		// Without a token no network call is made.
		if (token == null || token.length() == 0) {
			return false;
		}
		BaiduPCSClient api = new BaiduPCSClient();
		api.setAccessToken(token);
		BaiduPCSActionInfo.PCSQuotaResponse response = api.quota();
		// A null response counts as no access; only error code 0 means the netdisk accepted the
		// token.
		return response != null && response.status.errorCode == 0;
	}
}
