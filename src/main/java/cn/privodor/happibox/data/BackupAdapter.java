/*
 * Copies the app's database tables into one JSON backup file and a few login values into a second
 * file, then rebuilds missing rows from the first file. backup() has each backupX method read a
 * table through its DbAdapter singleton, turn each row into a JSON object, and store the array
 * under a fixed key, then writes the whole object through a temporary file. restore() parses that
 * file and passes it to restoreX methods, which insert a row only when no local row with the same
 * key exists. Between sections, restore() sends progress text to an optional listener. Book names,
 * content titles and descriptions, and user names are stored as UTF-8 Base64 and decoded on
 * restore.
 */
package cn.privodor.happibox.data;

import android.content.Context;
import android.util.Base64;

import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.db.BookDbAdapter;
import cn.privodor.happibox.db.BookMemberDbAdapter;
import cn.privodor.happibox.db.BookSyncTimeDbAdapter;
import cn.privodor.happibox.db.ContentDbAdapter;
import cn.privodor.happibox.db.KVDbAdapter;
import cn.privodor.happibox.db.LabelDbAdapter;
import cn.privodor.happibox.db.MediaDbAdapter;
import cn.privodor.happibox.db.UserDbAdapter;
import cn.privodor.happibox.db.UserPrefDbAdapter;
import cn.privodor.happibox.model.Book;
import cn.privodor.happibox.model.BookMember;
import cn.privodor.happibox.model.BookSyncTime;
import cn.privodor.happibox.model.Content;
import cn.privodor.happibox.model.KV;
import cn.privodor.happibox.model.Label;
import cn.privodor.happibox.model.Media;
import cn.privodor.happibox.model.User;
import cn.privodor.happibox.model.UserPref;
import cn.brivotor.recollection.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON key each backupX method writes must match the key its restoreX counterpart reads, or
 * that section is skipped on restore.
 */
public class BackupAdapter {

	/**
	 * getInstance stores the application context here, which lives as long as the process rather
	 * than one screen.
	 */
	private Context mContext;
	private static BackupAdapter mBackupAdapter;

	public BackupAdapter(Context context) {
		mContext = context;
	}

	/**
	 * Synchronized so two threads calling it for the first time still create one instance; later
	 * calls return that instance whatever context they pass.
	 */
	public static synchronized BackupAdapter getInstance(Context context) {
		if (mBackupAdapter == null) {
			mBackupAdapter = new BackupAdapter(context.getApplicationContext());
		}
		return mBackupAdapter;
	}

	/**
	 * Each backupX adds its key even when the table is empty, giving an empty array. The order of
	 * these calls does not affect the file, because restore() looks sections up by key.
	 */
	public void backup() {
		JSONObject jsonObject = new JSONObject();
		backupBookSyncTimes(jsonObject);
		backupBooks(jsonObject);
		backupContents(jsonObject);
		backupKVs(jsonObject);
		backupUserPrefs(jsonObject);
		backupMedias(jsonObject);
		backupUsers(jsonObject);
		backupBookMembers(jsonObject);
		backupLabels(jsonObject);
		// The main file is finished before the preferences object is built, so anything that goes
		// wrong in the second part leaves the table backup in place.
		writeJsonToFile(jsonObject);

		// A fresh object keeps the preference values out of the main file, which is the only file
		// restore() reads.
		jsonObject = new JSONObject();
		backupPreferences(jsonObject);
		// When getBackupPath returns null, no preferences file is written at all.
		String preferenceBackupFilePath = FileAdapter.getInstance(mContext).getBackupPath("pref.json");
		if (preferenceBackupFilePath != null) {
			writeJsonToFile(jsonObject, preferenceBackupFilePath);
		}
	}

	/**
	 * Writes straight to the target path with no temporary file; a null object or path makes it do
	 * nothing.
	 */
	private void writeJsonToFile(JSONObject jsonObject, String path) {
		if (jsonObject != null && path != null) {
			Util.string2File(jsonObject.toString(), path);
		}
	}

	/**
	 * Writes to the temporary file first and renames it over the real backup only when string2File
	 * reports success, so a write that fails part way leaves the previous backup as it was.
	 */
	private void writeJsonToFile(JSONObject jsonObject) {
		File mTmpJsonBackupFile = FileAdapter.getInstance(mContext).getTmpJsonBackupFile();
		File mJsonBackupFile = FileAdapter.getInstance(mContext).getJsonBackupFile();
		if (mTmpJsonBackupFile != null && mJsonBackupFile != null) {
			if (Util.string2File(jsonObject.toString(), mTmpJsonBackupFile.getPath())) {
				mTmpJsonBackupFile.renameTo(mJsonBackupFile);
			}
		}
	}

	/**
	 * Stores the three sync times as epoch milliseconds; restoreBookSyncTime turns them back into
	 * calendars with Util.millisToCalendar.
	 */
	private void backupBookSyncTimes(JSONObject jsonObject) {
		JSONArray jsonArray = new JSONArray();
		List<BookSyncTime> bookSyncTimeList = BookSyncTimeDbAdapter.getInstance(mContext).getBookSyncTimes();
		for (BookSyncTime bookSyncTime : bookSyncTimeList) {
			// The try sits inside the loop, so one row that fails to convert is left out while the
			// remaining rows are kept; the other backupX loops follow the same pattern.
			try {
				jsonArray.put(bookSyncTime2Json(bookSyncTime));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		try {
			jsonObject.put("book_sync_times", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private JSONObject bookSyncTime2Json(BookSyncTime bookSyncTime) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("book_uuid", bookSyncTime.getBookUUID());
		jsonObject.put("book_last_sync_time", bookSyncTime.getBookLastSyncTime().getTimeInMillis());
		jsonObject.put("content_last_sync_time", bookSyncTime.getContentLastSyncTime().getTimeInMillis());
		jsonObject.put("media_last_sync_time", bookSyncTime.getMediaLastSyncTime().getTimeInMillis());
		return jsonObject;
	}

	private void backupBooks(JSONObject jsonObject) {
		JSONArray booksJsonArray = new JSONArray();
		List<Book> bookList = BookDbAdapter.getInstance(mContext).selectAllBooks();
		for (Book book : bookList) {
			try {
				booksJsonArray.put(book2Json(book));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		try {
			jsonObject.put("books", booksJsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private JSONObject book2Json(Book book) throws JSONException, UnsupportedEncodingException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("book_uuid", book.getBookUUID());
		// The name is encoded to UTF-8 bytes, then Base64 with DEFAULT flags, which end each
		// output line with a newline. For example, "Trip" becomes "VHJpcA==" plus a newline.
		// restoreBook decodes with the same flags.
		jsonObject.put("book_name", Base64.encodeToString(book.getBookName().getBytes("utf-8"), Base64.DEFAULT));
		jsonObject.put("params", book.getParams());
		jsonObject.put("created_member", book.getCreatedMember());
		// Calendar fields are flattened to epoch milliseconds. The same is done for every time
		// field in this class.
		jsonObject.put("created_time", book.getCreatedTime().getTimeInMillis());
		jsonObject.put("updated_member", book.getUpdatedMember());
		jsonObject.put("updated_time", book.getUpdatedTime().getTimeInMillis());
		jsonObject.put("delete_flag", book.getDeleteFlag());
		jsonObject.put("sync_flag", book.getSyncFlag());
		return jsonObject;
	}

	private void backupContents(JSONObject jsonObject) {
		JSONArray contentsJsonArray = new JSONArray();
		List<Content> contentList = ContentDbAdapter.getInstance(mContext).selectAllContents();
		for (Content content : contentList) {
			try {
				contentsJsonArray.put(content2Json(content));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		try {
			jsonObject.put("contents", contentsJsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private JSONObject content2Json(Content content) throws JSONException, UnsupportedEncodingException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("content_uuid", content.getContentUUID());
		jsonObject.put("book_uuid", content.getBookUUID());
		// Title and description are Base64-encoded the same way as book names, so restoreContent
		// must decode both before building the Content.
		jsonObject.put("title", Base64.encodeToString(content.getTitle().getBytes("utf-8"), Base64.DEFAULT));
		jsonObject.put("description",
				Base64.encodeToString(content.getDescription().getBytes("utf-8"), Base64.DEFAULT));
		jsonObject.put("content_time", content.getContentTime().getTimeInMillis());
		jsonObject.put("level_flag", content.getLevelFlag());
		jsonObject.put("lock_flag", content.getLockFlag());
		jsonObject.put("params", content.getParams());
		jsonObject.put("created_member", content.getCreatedMember());
		jsonObject.put("created_time", content.getCreatedTime().getTimeInMillis());
		jsonObject.put("updated_member", content.getUpdatedMember());
		jsonObject.put("updated_time", content.getUpdatedTime().getTimeInMillis());
		jsonObject.put("delete_flag", content.getDeleteFlag());
		jsonObject.put("sync_flag", content.getSyncFlag());
		return jsonObject;
	}

	private void backupKVs(JSONObject jsonObject) {
		JSONArray KVsJsonArray = new JSONArray();
		List<KV> KVList = KVDbAdapter.getInstance(mContext).selectAllKVs();
		for (KV kv : KVList) {
			try {
				KVsJsonArray.put(kv2Json(kv));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		try {
			jsonObject.put("kvs", KVsJsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Key and value are stored as plain strings, unencoded.
	 */
	private JSONObject kv2Json(KV kv) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("key", kv.getKey());
		jsonObject.put("value", kv.getValue());
		return jsonObject;
	}

	private void backupUserPrefs(JSONObject jsonObject) {
		JSONArray userPrefsJsonArray = new JSONArray();
		List<UserPref> userPrefList = UserPrefDbAdapter.getInstance(mContext).selectAllUserPref();
		for (UserPref userPref : userPrefList) {
			try {
				userPrefsJsonArray.put(userPref2Json(userPref));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		try {
			jsonObject.put("user_prefs", userPrefsJsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The sync flag travels with the name and value, so a restored preference keeps the sync state
	 * it had at backup time.
	 */
	private JSONObject userPref2Json(UserPref userPref) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("pref_name", userPref.getPrefName());
		jsonObject.put("pref_value", userPref.getPrefValue());
		jsonObject.put("sync_flag", userPref.getSyncFlag());
		return jsonObject;
	}

	private void backupMedias(JSONObject jsonObject) {
		JSONArray mediasJsonArray = new JSONArray();
		List<Media> mediaList = MediaDbAdapter.getInstance(mContext).selectAllMedias();
		for (Media media : mediaList) {
			try {
				mediasJsonArray.put(media2Json(media));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		try {
			jsonObject.put("medias", mediasJsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private JSONObject media2Json(Media media) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("media_uuid", media.getMediaUUID());
		jsonObject.put("content_uuid", media.getContentUUID());
		jsonObject.put("book_uuid", media.getBookUUID());
		jsonObject.put("media_url", media.getMediaURL());
		jsonObject.put("media_md5", media.getMediaMD5());
		jsonObject.put("thumbnail_url", media.getThumbnailURL());
		jsonObject.put("media_type", media.getMediaType());
		// Unlike content descriptions, the media description is stored as plain text, not Base64,
		// and restoreMedia reads it back with optString alone.
		jsonObject.put("description", media.getDescription());
		jsonObject.put("params", media.getParams());
		jsonObject.put("created_member", media.getCreatedMember());
		jsonObject.put("created_time", media.getCreatedTime().getTimeInMillis());
		jsonObject.put("updated_member", media.getUpdatedMember());
		jsonObject.put("updated_time", media.getUpdatedTime().getTimeInMillis());
		jsonObject.put("delete_flag", media.getDeleteFlag());
		jsonObject.put("sync_flag", media.getSyncFlag());
		return jsonObject;
	}

	private void backupUsers(JSONObject jsonObject) {
		JSONArray usersJsonArray = new JSONArray();
		List<User> userList = UserDbAdapter.getInstance(mContext).selectAllUsers();
		for (User user : userList) {
			try {
				usersJsonArray.put(user2Json(user));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		try {
			jsonObject.put("users", usersJsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private JSONObject user2Json(User user) throws JSONException, UnsupportedEncodingException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("user_id", user.getUserID());
		jsonObject.put("login_email", user.getLoginEmail());
		// Only the user name is Base64-encoded; email and mobile are stored as plain text.
		jsonObject.put("user_name", Base64.encodeToString(user.getUserName().getBytes("utf-8"), Base64.DEFAULT));
		jsonObject.put("mobile", user.getMobile());
		jsonObject.put("gender", user.getGender());
		jsonObject.put("birthday", user.getBirthday().getTimeInMillis());
		return jsonObject;
	}

	private void backupBookMembers(JSONObject jsonObject) {
		JSONArray bookMembersJsonArray = new JSONArray();
		List<BookMember> bookMemberList = BookMemberDbAdapter.getInstance(mContext).selectAllBookMembers();
		for (BookMember bookMember : bookMemberList) {
			try {
				bookMembersJsonArray.put(bookMember2Json(bookMember));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		try {
			jsonObject.put("book_members", bookMembersJsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * book_uuid and member_id together identify a membership row; restoreBookMember looks it up by
	 * this pair.
	 */
	private JSONObject bookMember2Json(BookMember bookMember) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("book_uuid", bookMember.getBookUUID());
		jsonObject.put("member_id", bookMember.getMemberID());
		jsonObject.put("permission", bookMember.getPermission());
		jsonObject.put("updated_time", bookMember.getUpdatedTime().getTimeInMillis());
		return jsonObject;
	}

	/** The label list (labels also live in the entries' titles); restored where no label of that name exists. */
	private void backupLabels(JSONObject jsonObject) {
		// One try covers both the loop and the final put, so a single label that fails to convert
		// drops the whole "labels" key. restoreLabels copes with that because optJSONArray returns
		// null for a missing key.
		JSONArray labelsJsonArray = new JSONArray();
		try {
			for (Label label : LabelDbAdapter.getInstance(mContext).selectUnDeletedLabelList()) {
				JSONObject jsonLabel = new JSONObject();
				jsonLabel.put("label_name", label.getLabelName());
				jsonLabel.put("label_type", label.getLabelType());
				jsonLabel.put("sync_flag", label.getSyncFlag());
				labelsJsonArray.put(jsonLabel);
			}
			jsonObject.put("labels", labelsJsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses opt accessors throughout, so a missing field becomes an empty string or 0 instead of
	 * throwing. That is why this method, unlike the other restore sections, has no try.
	 */
	private void restoreLabels(JSONObject jsonObject) {
		LabelDbAdapter mLabelDbAdapter = LabelDbAdapter.getInstance(mContext);
		JSONArray jsonArray = jsonObject.optJSONArray("labels");
		// The null test in the loop condition makes a backup without a "labels" array do nothing.
		for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
			JSONObject jsonLabel = jsonArray.optJSONObject(i);
			// Matched by name only, so an existing label keeps its own type and sync flag.
			if (mLabelDbAdapter.selectLabelByName(jsonLabel.optString("label_name")) == null) {
				mLabelDbAdapter.replaceLabel(new Label(jsonLabel.optString("label_name"), jsonLabel.optInt("label_type"),
						jsonLabel.optInt("sync_flag"), 0));
			}
		}
	}

	/**
	 * Collects login-related values for the separate preferences file. A JSONException on any put
	 * stops the rest, so later keys may be absent.
	 */
	private void backupPreferences(JSONObject jsonObject) {
		PreferenceAdapter preferenceAdapter = PreferenceAdapter.getInstance(mContext);
		try {
			jsonObject.put("first_use", preferenceAdapter.getFirstUse());
			jsonObject.put("current_user_email", preferenceAdapter.getCurrentUserEmail());
			// The key is "login_email:" followed by the current email, and its value is the
			// current user id, so the stored key name changes with whoever is signed in.
			jsonObject.put("login_email:" + preferenceAdapter.getCurrentUserEmail(),
					preferenceAdapter.getCurrentUserID());
			jsonObject.put("current_password", preferenceAdapter.getCurrentPassword());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * For example, percent 40 gives the localized restoring_backup text, a space, then "40%".
	 */
	private void publishProgressPercent(int percent) {
		publishProgress(rString(R.string.restoring_backup) + " " + percent + "%");
	}

	/**
	 * The null check lets restore() run with no listener set. The listener is called on whichever
	 * thread runs restore().
	 */
	private void publishProgress(String text) {
		if (mOnProgressPercentListener != null) {
			mOnProgressPercentListener.onProgressUpdate(text);
		}
	}

	/**
	 * Each section writes only where its lookup found no local row. Running restore twice
	 * therefore adds nothing the second time, and local rows are never replaced by backup values.
	 * The percentages are fixed milestones, not counts of rows.
	 */
	public void restore() {
		try {
			// When file2String returns null, every section is skipped and no progress is sent.
			// Text that is not a JSON object makes the JSONObject constructor throw, and the catch
			// below handles it.
			JSONObject jsonObject = readFileToJson();
			if (jsonObject != null) {
				publishProgressPercent(0);
				restoreBooks(jsonObject);

				publishProgressPercent(10);
				restoreContents(jsonObject);

				publishProgressPercent(30);
				restoreKVs(jsonObject);

				publishProgressPercent(40);
				restoreUserPrefs(jsonObject);
				// Labels share the 40% step with user preferences and send no progress of their
				// own.
				restoreLabels(jsonObject);

				publishProgressPercent(50);
				restoreMedias(jsonObject);

				publishProgressPercent(70);
				restoreUsers(jsonObject);

				publishProgressPercent(80);
				restoreBookMembers(jsonObject);

				publishProgressPercent(90);
				restoreBookSyncTimes(jsonObject);

				publishProgressPercent(100);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads only the main backup file; the pref.json written by backup() is not read here.
	 */
	private JSONObject readFileToJson() throws JSONException {
		JSONObject jsonObject = null;
		String jsonStr = null;
		String filePath = FileAdapter.getInstance(mContext).getJsonBackupFile().getPath();
		if (filePath != null) {
			jsonStr = Util.file2String(filePath);
			if (jsonStr != null) {
				jsonObject = new JSONObject(jsonStr);
			}
		}
		return jsonObject;
	}

	/**
	 * The has() check makes a backup without this key do nothing. The try is outside the loop, so
	 * an exception stops the remaining books while later sections still run. The other section
	 * methods work the same way.
	 */
	private void restoreBooks(JSONObject jsonObject) {
		if (jsonObject.has("books")) {
			try {
				JSONArray jsonArray = jsonObject.getJSONArray("books");
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					restoreBook(jsonArray.optJSONObject(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Looks the book up by uuid and inserts it only when absent. An existing book is left
	 * untouched even if the backup copy has a later updated_time. A missing time field reads as 0
	 * through optLong.
	 */
	private void restoreBook(JSONObject jsonBook) throws UnsupportedEncodingException {
		BookDbAdapter mBookDbAdapter = BookDbAdapter.getInstance(mContext);
		String bookUUID = jsonBook.optString("book_uuid");
		Book book = mBookDbAdapter.selectBookByUUID(bookUUID);
		if (book == null) {
			// The name is decoded with the same DEFAULT flags used in book2Json, then read as
			// UTF-8.
			book = new Book(jsonBook.optString("book_uuid"), new String(Base64.decode(jsonBook.optString("book_name"),
					Base64.DEFAULT), "utf-8"), jsonBook.optString("params"), jsonBook.optInt("created_member"),
					Util.millisToCalendar(jsonBook.optLong("created_time")), jsonBook.optInt("updated_member"),
					Util.millisToCalendar(jsonBook.optLong("updated_time")), jsonBook.optInt("delete_flag"),
					jsonBook.optInt("sync_flag"));
			mBookDbAdapter.insertBook(book);
		}
	}

	private void restoreContents(JSONObject jsonObject) {
		if (jsonObject.has("contents")) {
			try {
				JSONArray jsonArray = jsonObject.getJSONArray("contents");
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					restoreContent(jsonArray.optJSONObject(i));
					// i is 0-based and reported after the item is restored, so with 5 contents the
					// text runs from 0/5 to 4/5.
					publishProgress(rString(R.string.restoring_content) + " " + i + "/" + length + " "
							+ "...");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	private void restoreContent(JSONObject jsonContent) throws UnsupportedEncodingException {
		ContentDbAdapter mContentDbAdapter = ContentDbAdapter.getInstance(mContext);
		String contentUUID = jsonContent.optString("content_uuid");
		Content content = mContentDbAdapter.selectContentByUUID(contentUUID);
		// Contents are matched by content_uuid alone; book_uuid is copied as stored, with no check
		// that the book exists.
		if (content == null) {
			content = new Content(jsonContent.optString("content_uuid"), Util.millisToCalendar(
					jsonContent.optLong("content_time")), jsonContent.optString("book_uuid"), new String(
					Base64.decode(jsonContent.optString("title"), Base64.DEFAULT), "utf-8"), new String(
					Base64.decode(jsonContent.optString("description"), Base64.DEFAULT), "utf-8"),
					jsonContent.optInt("level_flag"), jsonContent.optInt("lock_flag"), jsonContent
							.optString("params"), jsonContent.optInt("created_member"), Util
							.millisToCalendar(jsonContent.optLong("created_time")), jsonContent
							.optInt("updated_member"),
					Util.millisToCalendar(jsonContent.optLong("updated_time")), jsonContent.optInt("delete_flag"),
					jsonContent.optInt("sync_flag"));
			mContentDbAdapter.insertContent(content);
		}
	}

	private void restoreKVs(JSONObject jsonObject) {
		if (jsonObject.has("kvs")) {
			try {
				JSONArray jsonArray = jsonObject.getJSONArray("kvs");
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					restoreKV(jsonArray.optJSONObject(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void restoreKV(JSONObject jsonKV) {
		KVDbAdapter mKVDbAdapter = KVDbAdapter.getInstance(mContext);
		String key = jsonKV.optString("key");
		String value = mKVDbAdapter.getValue(key);
		// A null value means the key is absent. A key that holds an empty string counts as present
		// and keeps its local value.
		if (value == null) {
			mKVDbAdapter.setValue(jsonKV.optString("key"), jsonKV.optString("value"));
		}
	}

	private void restoreUserPrefs(JSONObject jsonObject) {
		if (jsonObject.has("user_prefs")) {
			try {
				JSONArray jsonArray = jsonObject.getJSONArray("user_prefs");
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					restoreUserPref(jsonArray.optJSONObject(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void restoreUserPref(JSONObject jsonUserPref) {
		UserPrefDbAdapter mUserPrefDbAdapter = UserPrefDbAdapter.getInstance(mContext);
		String prefName = jsonUserPref.optString("pref_name");
		// Matched by preference name; an existing preference keeps its local value and sync flag.
		if (mUserPrefDbAdapter.getPref(prefName) == null) {
			UserPref userPref = new UserPref(jsonUserPref.optString("pref_name"), jsonUserPref
					.optString("pref_value"), jsonUserPref.optInt("sync_flag"));
			mUserPrefDbAdapter.insertUserPref(userPref);
		}
	}

	private void restoreMedias(JSONObject jsonObject) {
		if (jsonObject.has("medias")) {
			try {
				JSONArray jsonArray = jsonObject.getJSONArray("medias");
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					restoreMedia(jsonArray.optJSONObject(i));
					// Counts the same way as contents, 0-based, with the localized R.string.tiao
					// text placed right after the total.
					publishProgress(rString(R.string.restoring_media) + " " + i + "/"
							+ length + rString(R.string.tiao) + "...");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * formatArgs are passed on to Util.getLocaleString; the callers in this class pass none.
	 */
	private String rString(int resId, Object... formatArgs) {
		return Util.getLocaleString(mContext, resId, formatArgs);
	}

	private void restoreMedia(JSONObject jsonMedia) {
		MediaDbAdapter mMediaDbAdapter = MediaDbAdapter.getInstance(mContext);
		String mediaUUID = jsonMedia.optString("media_uuid");
		Media media = mMediaDbAdapter.selectMediaByUUID(mediaUUID);
		// Media rows are matched by media_uuid alone. Missing int or long fields become 0 through
		// optInt and optLong.
		if (media == null) {
			media = new Media(jsonMedia.optString("media_uuid"), jsonMedia.optString("content_uuid"), jsonMedia
					.optString("book_uuid"), jsonMedia.optString("media_url"), jsonMedia.optString("media_md5"),
					jsonMedia.optString("thumbnail_url"), jsonMedia.optInt("media_type"),
					jsonMedia.optString("description"), jsonMedia.optString("params"),
					jsonMedia.optInt("created_member"), Util.millisToCalendar(jsonMedia
							.optLong("created_time")), jsonMedia.optInt("updated_member"), Util
							.millisToCalendar(jsonMedia.optLong("updated_time")),
					jsonMedia.optInt("delete_flag"), jsonMedia.optInt("sync_flag"));
			mMediaDbAdapter.insertMedia(media);
		}
	}

	private void restoreUsers(JSONObject jsonObject) {
		if (jsonObject.has("users")) {
			try {
				JSONArray jsonArray = jsonObject.getJSONArray("users");
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					restoreUser(jsonArray.optJSONObject(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	private void restoreUser(JSONObject jsonUser) throws UnsupportedEncodingException {
		UserDbAdapter mUserDbAdapter = UserDbAdapter.getInstance(mContext);
		// Users are matched by numeric user_id. A missing id reads as 0 through optInt, so it is
		// looked up as user 0.
		int userID = jsonUser.optInt("user_id");
		User user = mUserDbAdapter.selectUserByUserId(userID);
		if (user == null) {
			user = new User(jsonUser.optInt("user_id"), jsonUser.optString("login_email"), new String(
					Base64.decode(jsonUser.optString("user_name"), Base64.DEFAULT), "utf-8"), jsonUser
					.optString("mobile"), jsonUser.optInt("gender"), Util.millisToCalendar(jsonUser
					.optLong("birthday")));
			mUserDbAdapter.insertUser(user);
		}
	}

	private void restoreBookMembers(JSONObject jsonObject) {
		if (jsonObject.has("book_members")) {
			try {
				JSONArray jsonArray = jsonObject.getJSONArray("book_members");
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					restoreBookMember(jsonArray.optJSONObject(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void restoreBookMember(JSONObject jsonBookMember) {
		BookMemberDbAdapter mBookMemberDbAdapter = BookMemberDbAdapter.getInstance(mContext);
		String bookUUID = jsonBookMember.optString("book_uuid");
		int memberID = jsonBookMember.optInt("member_id");
		// Matched on book_uuid and member_id together, so the same member in two books gives two
		// separate rows.
		BookMember bookMember = mBookMemberDbAdapter.selectBookMembersByBookUUIDAndMemberID(bookUUID, memberID);
		if (bookMember == null) {
			bookMember = new BookMember(jsonBookMember.optString("book_uuid"), jsonBookMember.optInt("member_id"),
					jsonBookMember.optInt("permission"), Util.millisToCalendar(jsonBookMember
							.optLong("updated_time")));
			mBookMemberDbAdapter.insertBookMember(bookMember);
		}
	}

	private void restoreBookSyncTimes(JSONObject jsonObject) {
		if (jsonObject.has("book_sync_times")) {
			try {
				JSONArray jsonArray = jsonObject.getJSONArray("book_sync_times");
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					restoreBookSyncTime(jsonArray.optJSONObject(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void restoreBookSyncTime(JSONObject jsonBookSyncTime) {
		BookSyncTimeDbAdapter mBookSyncTimeDbAdapter = BookSyncTimeDbAdapter.getInstance(mContext);
		String bookUUID = jsonBookSyncTime.optString("book_uuid");
		BookSyncTime bookSyncTime = mBookSyncTimeDbAdapter.getBookSyncTimeByBookUUID(bookUUID);
		// Writes through replaceBookSyncTime, but only after the lookup found no row for that book
		// uuid.
		if (bookSyncTime == null) {
			bookSyncTime = new BookSyncTime(jsonBookSyncTime.optString("book_uuid"), Util
					.millisToCalendar(jsonBookSyncTime.optLong("book_last_sync_time")), Util
					.millisToCalendar(jsonBookSyncTime.optLong("content_last_sync_time")), Util
					.millisToCalendar(jsonBookSyncTime.optLong("media_last_sync_time")));
			mBookSyncTimeDbAdapter.replaceBookSyncTime(bookSyncTime);
		}
	}

	/**
	 * Set by setOnProgressPercentListener; while it is null, progress text is dropped.
	 */
	private OnProgressPercentListener mOnProgressPercentListener;

	/**
	 * Receives finished display text, not a number: either a percentage line or a per-item count
	 * line.
	 */
	public interface OnProgressPercentListener {
		void onProgressUpdate(String text);
	}

	/**
	 * Replaces any earlier listener; passing null turns progress reporting off.
	 */
	public void setOnProgressPercentListener(OnProgressPercentListener onProgressPercentListener) {
		mOnProgressPercentListener = onProgressPercentListener;
	}
}
