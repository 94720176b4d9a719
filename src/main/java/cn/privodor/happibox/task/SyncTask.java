/*
 * Runs one background sync of the signed-in user's data with the server API. doInBackground first
 * loads credentials and checkpoints (prepareForSync). It then sends one batch_fetch request,
 * merges each returned section into the local database through the static adapters, and uploads
 * locally changed rows, plus media files when on wifi with a storage token, before an optional
 * local backup. Checkpoints live in the key-value store as millisecond strings and are sent as
 * seconds; per-book times live in the book sync-time table. Failures are not thrown but recorded
 * by setError in mErrorCode, which each stage checks before going on and which onPostExecute turns
 * into onFail or onSuccess.
 */
package cn.privodor.happibox.task;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import cn.privodor.happibox.common.NetworkManager;
import cn.privodor.happibox.common.Util;
import cn.privodor.happibox.data.BackupAdapter;
import cn.privodor.happibox.data.FileAdapter;
import cn.privodor.happibox.data.PreferenceAdapter;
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
import cn.privodor.happibox.model.Label;
import cn.privodor.happibox.model.Media;
import cn.privodor.happibox.model.User;
import cn.privodor.happibox.model.UserPref;
import cn.brivotor.recollection.R;

import com.baidu.pcs.BaiduPCSActionInfo;
import com.baidu.pcs.BaiduPCSClient;
import com.baidu.pcs.BaiduPCSStatusListener;

import java.io.File;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance is an AsyncTask and so can be executed once; each sync needs a new SyncTask, with
 * setSyncListener called before execute.
 */
public class SyncTask extends AsyncTask<Void, String, Boolean> {
	/**
	 * Values kept in mErrorCode: ERROR_CODE_ERROR for local failures through setError(String), and
	 * the login and connection codes from handleAPIError; other API and storage client codes are
	 * stored raw.
	 */
	public static final int ERROR_CODE_ERROR = 1;
	public static final int ERROR_CODE_LOGIN_ERROR = 2;
	public static final int ERROR_CODE_CONNNECTION_FAIL = 3;
	/**
	 * Compared with mErrorCode after a failed download; fetchMediaFileFromBaidu stores the storage
	 * client's own error code, so that code can match here, and callers then skip the missing file
	 * instead of stopping.
	 */
	public static final int ERROR_CODE_FILE_NOT_FOUND = 31066;
	/**
	 * These adapters are static and reassigned by every constructor, so all instances share the
	 * last ones set; MediaStorageUrl.getLocalFile reads sFileAdapter and so works only after a
	 * SyncTask has been constructed.
	 */
	private static KVDbAdapter sKVDbAdapter;
	private static BookSyncTimeDbAdapter sBookSyncTimeDbAdapter;
	private static UserDbAdapter sUserDbAdapter;
	private static UserPrefDbAdapter sUserPrefDbAdapter;
	private static BookMemberDbAdapter sBookMemberDbAdapter;
	private static BookDbAdapter sBookDbAdapter;
	private static ContentDbAdapter sContentDbAdapter;
	private static MediaDbAdapter sMediaDbAdapter;
	private static FileAdapter sFileAdapter;
	private static PreferenceAdapter sPreferenceAdapter;

	/**
	 * Filled by prepareForSync and sent with every API request of the run.
	 */
	private Integer mUserID;
	private String mUserToken;
	private String mUserSyncKey;
	/**
	 * Checkpoints in seconds: prepareForSync divides the stored millisecond strings by 1000, e.g.
	 * a stored "5000" becomes 5.
	 */
	private Long mLabelLastSyncTime;
	private Long mUserInfoLastSyncTime;
	private Long mUserPrefLastSyncTime;
	private Long mUserLastSyncTime;
	private Long mBookMemberLastSyncTime;
	/**
	 * Per-book checkpoints for books, contents and media, read once before the fetch; the handlers
	 * write newer values to the table, not into this list.
	 */
	private List<BookSyncTime> mBookSyncTimes;
	/**
	 * Reset by prepareForSync, set from user_info.new_message_count and read through
	 * getNewMessageCount after the run.
	 */
	private int mMessageCount = 0;

	protected Context mContext;
	protected SyncListener mSyncListener;
	/**
	 * Zero means no error; setError overwrites it, so the last failure recorded wins.
	 */
	protected Integer mErrorCode = 0;
	protected String mErrorMessage = "";
	/**
	 * Domain part before the colon in a media storage URL; MediaStorageUrl.isBaiduStorage compares
	 * against it, ignoring case.
	 */
	public static final String BAIDU_STORAGE = "baidu_storage";
	/**
	 * Keys inside a media row's JSON params: STORAGE_URL holds the storage URL, and
	 * STORAGE_FILESIZE holds the uploaded size.
	 */
	public static final String STORAGE_URL = "storage_url";
	public static final String STORAGE_FILESIZE = "storage_filesize";

	/**
	 * Only binds the adapters; no database or network work starts until execute.
	 */
	public SyncTask(Context context) {
		mContext = context;
		sKVDbAdapter = KVDbAdapter.getInstance(context);
		sBookSyncTimeDbAdapter = BookSyncTimeDbAdapter.getInstance(context);
		sUserDbAdapter = UserDbAdapter.getInstance(context);
		sUserPrefDbAdapter = UserPrefDbAdapter.getInstance(context);
		sBookMemberDbAdapter = BookMemberDbAdapter.getInstance(context);
		sBookDbAdapter = BookDbAdapter.getInstance(context);
		sContentDbAdapter = ContentDbAdapter.getInstance(context);
		sMediaDbAdapter = MediaDbAdapter.getInstance(context);
		sFileAdapter = FileAdapter.getInstance(context);
		sPreferenceAdapter = PreferenceAdapter.getInstance(context);
	}

	/**
	 * Formats a localized resource string, with optional arguments, for progress and error text.
	 */
	private String rString(int resID, Object... formatArgs) {
		return Util.getLocaleString(mContext, resID, formatArgs);
	}

	public int getNewMessageCount() {
		return mMessageCount;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		if (!prepareForSync()) {
			setError(rString(R.string.syncing_init_params_error));
			return false;
		}
		publishProgress(rString(R.string.syncing_downloading_data));
		JSONObject res = batchFetch();
		// batchFetch returns the response even on an API error, so the error field and not the
		// response decides whether to stop here.
		if (mErrorCode > 0) {
			return false;
		}
		publishProgress(rString(R.string.syncing_handling_data));
		// A section missing from the result is reported but does not set mErrorCode, so the upload
		// stage still runs.
		handleFetchResult(res);

		if (mErrorCode > 0) {
			return false;
		}
		publishProgress(rString(R.string.syncing_uploading_data));
		// post stops at its first failing step; localBackup runs either way.
		post();
		localBackup();
		return true;
	}

	@Override
	protected void onPreExecute() {
		if (mSyncListener != null) {
			mSyncListener.onPreExecute();
		}
	}

	@Override
	protected void onProgressUpdate(String... progress) {
		if (mSyncListener != null) {
			mSyncListener.onProgressUpdate(progress);
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (mSyncListener != null) {
			if (mErrorCode != 0) {
				mSyncListener.onFail(mErrorCode, mErrorMessage);
			} else {
				mSyncListener.onSuccess();
			}
			mSyncListener.onPostExecute();
		}
	}

	/**
	 * Returns false only when the user ID is 0 or no token is stored. A missing sync key is
	 * generated, and each missing checkpoint is saved as "0", so a first run asks for everything
	 * since time 0.
	 */
	private boolean prepareForSync() {
		mMessageCount = 0;

		mUserID = sPreferenceAdapter.getCurrentUserID();
		if (mUserID == 0) {
			return false;
		}

		mUserToken = sKVDbAdapter.getUserToken();
		if (mUserToken == null) {
			return false;
		}

		mUserSyncKey = sKVDbAdapter.getUserSyncKey();
		if (mUserSyncKey == null) {
			// The new key is saved at once, so later runs and the server see the same key.
			mUserSyncKey = Util.generateSyncKey();
			sKVDbAdapter.setUserSyncKey(mUserSyncKey);
		}

		String LabelLastSyncTime = sKVDbAdapter.getLastSyncTimeForLabel();
		if (LabelLastSyncTime == null) {
			LabelLastSyncTime = "0";
			sKVDbAdapter.setLastSyncTimeForLabel(LabelLastSyncTime);
		}
		mLabelLastSyncTime = Long.parseLong(LabelLastSyncTime) / 1000;

		String userInfoLastSyncTime = sKVDbAdapter.getLastSyncTimeForUserInfo();
		if (userInfoLastSyncTime == null) {
			userInfoLastSyncTime = "0";
			sKVDbAdapter.setLastSyncTimeForUserInfo(userInfoLastSyncTime);
		}
		mUserInfoLastSyncTime = Long.parseLong(userInfoLastSyncTime) / 1000;

		String userPrefLastSyncTime = sKVDbAdapter.getLastSyncTimeForUserPref();
		if (userPrefLastSyncTime == null) {
			userPrefLastSyncTime = "0";
			sKVDbAdapter.setLastSyncTimeForUserPref(userPrefLastSyncTime);
		}
		mUserPrefLastSyncTime = Long.parseLong(userPrefLastSyncTime) / 1000;

		String userLastSyncTime = sKVDbAdapter.getLastSyncTimeForUser();
		if (userLastSyncTime == null) {
			userLastSyncTime = "0";
			sKVDbAdapter.setLastSyncTimeForUser(userLastSyncTime);
		}
		mUserLastSyncTime = Long.parseLong(userLastSyncTime) / 1000;

		String bookMemberLastSyncTime = sKVDbAdapter.getValue("book_member.last_sync_time");
		if (bookMemberLastSyncTime == null) {
			bookMemberLastSyncTime = "0";
			sKVDbAdapter.setLastSyncTimeForBookMember(bookMemberLastSyncTime);
		}
		mBookMemberLastSyncTime = Long.parseLong(bookMemberLastSyncTime) / 1000;

		mBookSyncTimes = sBookSyncTimeDbAdapter.getBookSyncTimes();
		return true;
	}

	/**
	 * Sends every fetch section in one request; a nonzero top-level errCode is mapped into
	 * mErrorCode by handleAPIError, and the response is returned either way.
	 */
	private JSONObject batchFetch() {
		APIRequest req = new APIRequest(mContext, "batch_fetch");
		req.addParam("user_id", mUserID);
		req.addParam("token", mUserToken);
		req.addParam("sync_key", mUserSyncKey);
		req.addParam("params", generateBatchFetchParams());
		JSONObject res = req.getJSONResponse();

		int errCode = res.optInt("errCode");
		if (errCode != 0) {
			handleAPIError(res, req.getAPIName());
		}
		return res;
	}

	/**
	 * Builds the params JSON string. Each section carries its last fetch time in seconds, and the
	 * sync-key sections also carry last_sync_key. The book, content and media sections hold a map
	 * from book UUID to seconds, e.g. {"b1": 120} for a book whose checkpoint is 120 s.
	 */
	private String generateBatchFetchParams() {
		JSONObject book_last_sync_time = new JSONObject();
		JSONObject content_last_sync_time = new JSONObject();
		JSONObject media_last_sync_time = new JSONObject();
		for (BookSyncTime bst : mBookSyncTimes) {
			try {
				book_last_sync_time.put(bst.getBookUUID(), Util.calendarToSeconds(bst.getBookLastSyncTime()));
				content_last_sync_time.put(bst.getBookUUID(), Util.calendarToSeconds(bst.getContentLastSyncTime()));
				media_last_sync_time.put(bst.getBookUUID(), Util.calendarToSeconds(bst.getMediaLastSyncTime()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		JSONObject jsonParams = new JSONObject();
		JSONObject fetch_label_list = new JSONObject();
		JSONObject fetch_user_info = new JSONObject();
		JSONObject fetch_user_pref = new JSONObject();
		JSONObject fetch_user_list = new JSONObject();
		JSONObject fetch_book_member = new JSONObject();
		JSONObject fetch_book_list = new JSONObject();
		JSONObject fetch_content_list = new JSONObject();
		JSONObject fetch_media_list = new JSONObject();
		try {
			fetch_label_list.put("last_fetch_time", mLabelLastSyncTime);
			fetch_user_info.put("last_fetch_time", mUserInfoLastSyncTime);
			fetch_user_list.put("last_fetch_time", mUserLastSyncTime);
			fetch_book_member.put("last_fetch_time", mBookMemberLastSyncTime);

			fetch_user_pref.put("last_sync_key", mUserSyncKey);
			fetch_user_pref.put("last_fetch_time", mUserPrefLastSyncTime);
			fetch_book_list.put("last_sync_key", mUserSyncKey);
			fetch_book_list.put("last_sync_books", book_last_sync_time);
			fetch_content_list.put("last_sync_key", mUserSyncKey);
			fetch_content_list.put("last_sync_books", content_last_sync_time);
			fetch_media_list.put("last_sync_key", mUserSyncKey);
			fetch_media_list.put("last_sync_books", media_last_sync_time);
			jsonParams.put("fetch_label_list", fetch_label_list);
			jsonParams.put("fetch_user_info", fetch_user_info);
			jsonParams.put("fetch_user_pref", fetch_user_pref);
			jsonParams.put("fetch_user_list", fetch_user_list);
			jsonParams.put("fetch_book_member", fetch_book_member);
			jsonParams.put("fetch_book_list", fetch_book_list);
			jsonParams.put("fetch_content_list", fetch_content_list);
			// Media metadata is requested only on wifi, so on other networks media rows and files
			// are neither fetched nor downloaded in this run.
			if (NetworkManager.getInstance(mContext).isWifi()) {
				jsonParams.put("fetch_media_list", fetch_media_list);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonParams.toString();
	}

	/**
	 * Sections are applied in a fixed order: labels, user info, preferences, users, book members,
	 * books, contents, then media. getJSONObject throws for a missing section, and that skips
	 * every later section.
	 */
	private void handleFetchResult(JSONObject batchResult) {
		try {
			JSONObject res = batchResult.getJSONObject("result");
			handleLabelList(res.getJSONObject("label_list"));
			handleUserInfo(res.getJSONObject("user_info"));
			handleUserPref(res.getJSONObject("user_pref"));
			handleUserList(res.getJSONObject("user_list"));
			handleBookMember(res.getJSONObject("book_member"));
			handleBookList(res.getJSONObject("book_list"));
			handleContentList(res.getJSONObject("content_list"));
			// media_list is only requested on wifi (generateBatchFetchParams), so it is handled
			// when the reply carries it, even if the network changed since the request.
			if (res.has("media_list")) {
				handleMediaList(res.getJSONObject("media_list"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Reported only; mErrorCode stays as it was.
			reportError(e.getMessage());
		}
	}

	/**
	 * Applies each label row by name: delete_flag 1 removes it, and any other value inserts or
	 * replaces it. The label checkpoint becomes the largest updated_time seen, in milliseconds,
	 * e.g. rows at 2000 and 1500 ms store "2000"; nothing is stored when no time exceeds 0.
	 */
	public void handleLabelList(JSONObject res) {
		try {
			if (res.getInt("errCode") == 0) {
				JSONArray label_list = res.getJSONArray("result");
				if (label_list.length() != 0) {
					Long label_last_sync_time = Long.valueOf(0);
					Label mLabel = null;
					
					for (int i = 0; i < label_list.length(); i++) {
						JSONObject label_json = label_list.getJSONObject(i);

						String label_name = label_json.getString("label_name");
						int label_type = label_json.optInt("label_type");
						int delete_flag = label_json.optInt("delete_flag");

						mLabel = new Label(label_name, label_type, 0, delete_flag);
						
						if (mLabel.getDeleteFlag() == 1) {
							LabelDbAdapter.getInstance(mContext).deleteOneLable(mLabel.getLabelName());
						} else {
							LabelDbAdapter.getInstance(mContext).replaceLabel(mLabel);
						}

						Calendar label_updated_time = getCalendarFromString(label_json.getString("updated_time"), "yyyy-MM-dd HH:mm:ss");
						Long updated_time = Util.calendarToMillis(label_updated_time);
						if (label_last_sync_time < updated_time) {
							label_last_sync_time = updated_time;
						}
					}
					if ((label_last_sync_time > 0)) {
						sKVDbAdapter.setLastSyncTimeForLabel(label_last_sync_time.toString());
					}
					Util.logD("label list fetch success");
				} else {
					Util.logD("no label list to handle");
				}
			} else {
				// A section-level error goes through handleAPIError, and doInBackground then stops
				// before the upload stage.
				handleAPIError(res, "fetch_label_list");
			}
		} catch (JSONException e) {
			// A malformed row ends the loop; rows already applied stay, but the checkpoint is not
			// advanced for them because it is written only after the loop.
			e.printStackTrace();
		}
	}

	/**
	 * The server sends result either as an object or as an empty array; comparing its text with
	 * "[]" tells the two apart before getJSONObject is called.
	 */
	private void handleUserInfo(JSONObject userInfoResult) {
		try {
			if (userInfoResult.getInt("errCode") == 0) {
				if (!userInfoResult.opt("result").toString().equals("[]")) {
					JSONObject userInfo = userInfoResult.getJSONObject("result");

					// Only these keys are copied, each stored as a string under its own name;
					// absent keys keep their old values.
					String[] list = { "lock_password_md5", "total_book_limit", "total_content_limit", "total_media_limit", "user_plan", "is_vip", "text_per_content" };
					for (int i = 0; i < list.length; i++) {
						String key = list[i];
						if (userInfo.has(key)) {
							sKVDbAdapter.setValue(key, userInfo.getString(key));
						}
					}

					if (userInfo.has("plan")) {
						JSONObject plan = userInfo.optJSONObject("plan");
						// Stores the first ten characters of plan.end_time as vip_end_time, e.g.
						// the yyyy-MM-dd part of a longer timestamp.
						if (plan.has("end_time"))
							sKVDbAdapter.setValue("vip_end_time", plan.optString("end_time").substring(0, 10));
					}

					if (userInfo.has("new_message_count")) {
						mMessageCount = userInfo.optInt("new_message_count");
						Util.logD(mMessageCount + " new messages");
					}
					// updated_time arrives in seconds and is stored multiplied by 1000 to match
					// the other millisecond checkpoints, e.g. 7 becomes "7000".
					Long lastUserPrefSyncTime = userInfo.getLong("updated_time") * 1000;
					sKVDbAdapter.setLastSyncTimeForUserInfo(lastUserPrefSyncTime.toString());
					Util.logD("user info fetch success");
				} else {
					Util.logD("no user_info to handle");
				}
			} else {
				handleAPIError(userInfoResult, "fetch_user_info");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Upserts each preference by name and moves the user-pref checkpoint to the newest
	 * updated_time in milliseconds; an empty list leaves the checkpoint alone.
	 */
	public void handleUserPref(JSONObject userPrefResult) {
		try {
			if (userPrefResult.getInt("errCode") == 0) {
				JSONArray user_pref_list = userPrefResult.getJSONArray("result");
				if (user_pref_list.length() != 0) {
					Long user_pref_last_sync_time = Long.valueOf(0);
					UserPref userPref = null;
					for (int i = 0; i < user_pref_list.length(); i++) {
						JSONObject user_pref_json = user_pref_list.getJSONObject(i);

						String pref_name = user_pref_json.getString("pref_name");
						String pref_value = user_pref_json.getString("pref_value");
						userPref = new UserPref(pref_name, pref_value, 0);

						sUserPrefDbAdapter.insertOrUpdateUserPref(userPref);

						Calendar user_pref_updated_time = getCalendarFromString(user_pref_json.getString("updated_time"), "yyyy-MM-dd HH:mm:ss");
						Long updated_time = Util.calendarToMillis(user_pref_updated_time);
						if (user_pref_last_sync_time < updated_time) {
							user_pref_last_sync_time = updated_time;
						}
					}
					if (user_pref_last_sync_time > 0) {
						sKVDbAdapter.setLastSyncTimeForUserPref(user_pref_last_sync_time.toString());
					}
					Util.logD("user pref fetch success");
				} else {
					Util.logD("no user_pref list to handle");
				}
			} else {
				handleAPIError(userPrefResult, "fetch_user_pref");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces each user row; the birthday is parsed with the date-only format and is null when it
	 * does not parse, because getCalendarFromString returns null on failure.
	 */
	private void handleUserList(JSONObject userListResult) {
		try {
			if (userListResult.getInt("errCode") == 0) {
				JSONArray user_list = userListResult.getJSONArray("result");
				if (user_list.length() != 0) {
					Long user_last_sync_time = Long.valueOf(0);
					User user = null;
					for (int i = 0; i < user_list.length(); i++) {
						JSONObject user_json = user_list.getJSONObject(i);

						user = new User(user_json.getInt("user_id"), user_json.getString("login_email"), user_json.getString("user_name"), user_json.getString("mobile"), user_json.getInt("gender"), getCalendarFromString(user_json.getString("birthday"), "yyyy-MM-dd"));
						sUserDbAdapter.replaceUser(user);

						Calendar user_updated_time = getCalendarFromString(user_json.getString("updated_time"), "yyyy-MM-dd HH:mm:ss");
						Long updated_time = Util.calendarToMillis(user_updated_time);
						if (user_last_sync_time < updated_time) {
							user_last_sync_time = updated_time;
						}
					}
					if (user_last_sync_time > 0) {
						sKVDbAdapter.setLastSyncTimeForUser(user_last_sync_time.toString());
					}
					Util.logD("user list fetch success");
				} else {
					Util.logD("no user list to handle");
				}
			} else {
				handleAPIError(userListResult, "fetch_user_list");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces each membership row keyed by book UUID and member ID; updated_time is parsed twice,
	 * once for the row and once for the checkpoint.
	 */
	private void handleBookMember(JSONObject bookMemberResult) {
		try {
			if (bookMemberResult.getInt("errCode") == 0) {
				JSONArray book_member_list = bookMemberResult.getJSONArray("result");
				if (book_member_list.length() != 0) {
					Long book_member_last_sync_time = Long.valueOf(0);
					BookMember bookMember = null;
					for (int i = 0; i < book_member_list.length(); i++) {
						JSONObject book_member_json = book_member_list.getJSONObject(i);

						bookMember = new BookMember(book_member_json.getString("book_uuid"), book_member_json.getInt("member_id"), book_member_json.getInt("permission"), getCalendarFromString(book_member_json.getString("updated_time"), "yyyy-MM-dd HH:mm:ss"));
						sBookMemberDbAdapter.replaceBookMember(bookMember);

						Calendar book_member_updated_time = getCalendarFromString(book_member_json.getString("updated_time"), "yyyy-MM-dd HH:mm:ss");
						Long updated_time = Util.calendarToMillis(book_member_updated_time);
						if (book_member_last_sync_time < updated_time) {
							book_member_last_sync_time = updated_time;
						}
					}
					if (book_member_last_sync_time > 0) {
						sKVDbAdapter.setLastSyncTimeForBookMember(book_member_last_sync_time.toString());
					}
					Util.logD("book_member list fetch success");
				} else {
					Util.logD("no book_member list to handle");
				}
			} else {
				handleAPIError(bookMemberResult, "fetch_book_member");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * No table-wide checkpoint is kept here. Each book's own book sync time moves forward only
	 * when the row's updated_time is later than the stored one or no record exists, so an older
	 * row never moves it back.
	 */
	private void handleBookList(JSONObject bookListResult) {
		try {
			if (bookListResult.getInt("errCode") == 0) {
				JSONArray book_list = bookListResult.getJSONArray("result");
				if (book_list.length() != 0) {
					Book book = null;
					for (int i = 0; i < book_list.length(); i++) {
						JSONObject book_json = book_list.getJSONObject(i);
						Calendar book_updated_time = getCalendarFromString(book_json.getString("updated_time"), "yyyy-MM-dd HH:mm:ss");
						book = new Book(book_json.getString("book_uuid"), book_json.getString("book_name"), book_json.getString("params"), book_json.getInt("created_member"), getCalendarFromString(book_json.getString("created_time"), "yyyy-MM-dd HH:mm:ss"), book_json.getInt("updated_member"), book_updated_time, book_json.getInt("delete_flag"), 0);
						sBookDbAdapter.replaceBook(book);

						BookSyncTime bst = sBookSyncTimeDbAdapter.getBookSyncTimeByBookUUID(book_json.getString("book_uuid"));
						if (bst == null || (book_updated_time.compareTo(bst.getBookLastSyncTime())) > 0) {
							sBookSyncTimeDbAdapter.updateLastSyncTime(book_json.getString("book_uuid"), book_updated_time, "book");
						}
					}
					Util.logD("book list fetch success");
				} else {
					Util.logD("no book list to handle");
				}
			} else {
				// This failure is only reported; mErrorCode is not set, so the sync carries on.
				reportError("book list fetch failed: " + bookListResult.optString("errMsg"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Consecutive rows with the same book_uuid form one group, and checkpoints are written per
	 * book with the "content" kind. On a change of book, the previous book's last time is written.
	 * Within a book the stored time trails one row behind: for times 10, 20, 30 ms the loop writes
	 * 10 at the second row, 20 at the third, and 30 after the loop.
	 */
	private void handleContentList(JSONObject contentListResult) {
		try {
			if (contentListResult.getInt("errCode") == 0) {
				JSONArray content_list = contentListResult.getJSONArray("result");
				if (content_list.length() != 0) {
					Long last_updated_time = Long.valueOf(0);
					String last_book_uuid = "";

					for (int i = 0; i < content_list.length(); i++) {
						// Counts from 1, e.g. "3/10" for the third row, followed by the pian
						// resource string.
						String progressInfo = rString(R.string.handling_content) + " " + String.valueOf(i + 1) + "/" + String.valueOf(content_list.length()) + rString(R.string.pian);
						publishProgress(progressInfo);

						JSONObject content_json = content_list.getJSONObject(i);

						// The first row always starts a group because last_book_uuid begins empty;
						// with last_updated_time still 0, nothing is written for it.
						if (!(last_book_uuid.equals(content_json.getString("book_uuid")))) {
							if (last_updated_time > 0) {
								sBookSyncTimeDbAdapter.updateLastSyncTime(last_book_uuid, Util.millisToCalendar(last_updated_time), "content");
							}
							last_updated_time = Long.valueOf(0);
							last_book_uuid = content_json.getString("book_uuid");
						}

						Calendar content_updated_time = getCalendarFromString(content_json.getString("updated_time"), "yyyy-MM-dd HH:mm:ss");
						// Only a strictly later time triggers the write, so rows sharing one
						// timestamp do not write between them.
						if (last_updated_time > 0 && Util.calendarToMillis(content_updated_time) > last_updated_time) {
							sBookSyncTimeDbAdapter.updateLastSyncTime(last_book_uuid, Util.millisToCalendar(last_updated_time), "content");
						}

						Content content = new Content(content_json.getString("content_uuid"), getCalendarFromString(content_json.getString("content_time"), "yyyy-MM-dd HH:mm:ss"), content_json.getString("book_uuid"), content_json.getString("title"), content_json.getString("description"), content_json.getInt("level_flag"), content_json.getInt("lock_flag"), content_json.getString("params"), content_json.getInt("created_member"), getCalendarFromString(content_json.getString("created_time"), "yyyy-MM-dd HH:mm:ss"), content_json.getInt("updated_member"), content_updated_time, content_json.getInt("delete_flag"), 0);
						// A deleted content also calls deleteMediaListByContentUUID with its UUID.
						if (content.getDeleteFlag() == 0) {
							sContentDbAdapter.replaceContent(content);
						}
						else {
							sContentDbAdapter.deleteContent(content);
							sMediaDbAdapter.deleteMediaListByContentUUID(content.getContentUUID());
						}

						// Recorded only after the row is applied, so the checkpoint covers only
						// rows already written.
						last_updated_time = Util.calendarToMillis(content_updated_time);
					}
					if (last_updated_time > 0) {
						sBookSyncTimeDbAdapter.updateLastSyncTime(last_book_uuid, Util.millisToCalendar(last_updated_time), "content");
					}
				} else {
					Util.logD("no content list to handle");
				}
			} else {
				handleAPIError(contentListResult, "fetch_content_list");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same per-book checkpoint scheme as handleContentList with the "media" kind, but
	 * each live row also needs its file. An existing local file is reused; otherwise it is
	 * downloaded from the storage client or through the server API, and types 1 and 4 also get a
	 * thumbnail. The row is saved with local file URLs only after those steps.
	 */
	private void handleMediaList(JSONObject mediaListResult) {
		try {
			if (mediaListResult.getInt("errCode") == 0) {
				JSONArray media_list = mediaListResult.getJSONArray("result");
				if (media_list.length() != 0) {
					// Read once, before the loop, for all rows.
					boolean isBaiduStorageAccess = sUserPrefDbAdapter.isBaiduStorageAccess();
					Long last_updated_time = Long.valueOf(0);
					String last_book_uuid = "";

					for (int i = 0; i < media_list.length(); i++) {
						// This counter starts at 0, e.g. "0/10" for the first row.
						String progressInfo = rString(R.string.downloading_file) + " " + String.valueOf(i) + "/" + String.valueOf(media_list.length()) + rString(R.string.ge) + " ...";
						publishProgress(progressInfo);

						JSONObject media_json = media_list.getJSONObject(i);
						if (!(last_book_uuid.equals(media_json.getString("book_uuid")))) {
							if (last_updated_time > 0) {
								sBookSyncTimeDbAdapter.updateLastSyncTime(last_book_uuid, Util.millisToCalendar(last_updated_time), "media");
							}
							last_updated_time = Long.valueOf(0);
							last_book_uuid = media_json.getString("book_uuid");
						}

						Calendar media_updated_time = getCalendarFromString(media_json.getString("updated_time"), "yyyy-MM-dd HH:mm:ss");
						if (last_updated_time > 0 && Util.calendarToMillis(media_updated_time) > last_updated_time) {
							sBookSyncTimeDbAdapter.updateLastSyncTime(last_book_uuid, Util.millisToCalendar(last_updated_time), "media");
						}

						String media_url = "";
						String thumbnail_url = "";
						Media media = new Media(media_json.getString("media_uuid"), // MediaUUID
								media_json.getString("content_uuid"), // ContentUUID
								media_json.getString("book_uuid"), // BookUUID
								media_url, // MediaURL
								media_json.getString("media_md5"), // MediaMD5
								thumbnail_url, // ThumbnailURL
								media_json.getInt("media_type"), // MediaType
								media_json.getString("description"), // Description
								media_json.getString("params"), // Params
								media_json.getInt("created_member"), // CreatedMember
								getCalendarFromString(media_json.getString("created_time"), "yyyy-MM-dd HH:mm:ss"), // CreatedTime
								media_json.getInt("updated_member"),// UpdatedMember
								media_updated_time, // UpdatedTime
								media_json.getInt("delete_flag"),// DeleteFlag
								0);// SyncStatus

						// Deleted rows skip all file work and still advance the checkpoint.
						if (media.getDeleteFlag() != 0) {
							last_updated_time = Util.calendarToMillis(media_updated_time);
							sMediaDbAdapter.deleteMedia(media);
							continue;
						}

						// normal media
						MediaStorageUrl mediaStorageUrl = new MediaStorageUrl(media_json.optString("media_url"));
						// A storage URL not ending in /word/word.word cannot be mapped to a local
						// file; the row is reported and skipped without advancing the checkpoint.
						if (mediaStorageUrl.mediaUUID == null) {
							reportError(media_json.optString("media_url") + " is invalid media_url");
							continue;
						}
						JSONObject params = media.getJSONParams();
						params.put(STORAGE_URL, media_json.optString("media_url"));

						File mediaFile = mediaStorageUrl.getLocalFile();
						if (mediaFile == null) {
							reportError("fail to create local media file");
							// Returning ends the whole media pass; the current book keeps the
							// checkpoint it last had written.
							return;
						}
						Uri mediaUri = Uri.fromFile(mediaFile);
						media_url = mediaUri.toString();

						if (!mediaFile.exists()) {
							// need download media file
							boolean success;
							// The storage client is used only for media the signed-in user
							// created, whose URL domain is baidu_storage, and when the preference
							// allows storage access; every other case downloads through
							// fetch_media_file.
							if (sPreferenceAdapter.getCurrentUserID() == media.getCreatedMember() && mediaStorageUrl.isBaiduStorage() && isBaiduStorageAccess) {
								// media created by the owner user
								// and media saved in baidu storage
								// so call the baidu api
								success = fetchMediaFileFromBaidu(mediaStorageUrl.path, mediaFile);
							} else {
								success = fetchMediaFile(media.getCreatedMember(), media.getMediaUUID(), media.getBookUUID(), mediaFile);
							}
							if (!success) {
								// A not-found download is reported, the error cleared and the row
								// skipped with the checkpoint advanced. Any other failure keeps
								// mErrorCode set and ends the pass, so doInBackground stops before
								// uploading.
								if (mErrorCode == ERROR_CODE_FILE_NOT_FOUND) {
									reportError(media_json.optString("media_url") + "not found");
									last_updated_time = Util.calendarToMillis(media_updated_time);
									mErrorCode = 0;
									continue;
								} else {
									return;
								}
							}
						}
						int media_type = media_json.optInt("media_type", 0);
						// Only media types 1 and 4 get a thumbnail; an existing thumb_jpg file is
						// reused, and otherwise one is made from the local media file.
						if (media_type == 1 || media_type == 4) {
							thumbnail_url = getThumbnailUrl(media.getBookUUID(), media.getMediaUUID());
							if (thumbnail_url.equals("")) {
								reportError("fail to create local thumb file");
								// break ends the loop, and the time written after it is that of
								// the last row fully applied before this one.
								break;
							}
							File thumbFile = new File(Uri.parse(thumbnail_url).getPath());
							if (!thumbFile.exists()) {
								thumbnail_url = newThumbnail(mediaUri, media.getBookUUID(), media.getMediaUUID());
							}
						}
						media.setMediaURL(media_url);
						media.setThumbnailURL(thumbnail_url);
						sMediaDbAdapter.replaceMedia(media);

						last_updated_time = Util.calendarToMillis(media_updated_time);
					}
					if (last_updated_time > 0) {
						sBookSyncTimeDbAdapter.updateLastSyncTime(last_book_uuid, Util.millisToCalendar(last_updated_time), "media");
					}
				} else {
					Util.logD("no media list to handle");
				}
			} else {
				handleAPIError(mediaListResult, "fetch_media_list");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Repairs the rows from selectMediaFileNotFoundList. A row whose media URL points to an
	 * existing file keeps it. Otherwise the file is downloaded through fetch_media_file to a path
	 * rebuilt from the stored STORAGE_URL. Rows the server reports missing, or whose thumbnail
	 * cannot be made, are saved with delete flag 1; every other repaired row is saved through
	 * replaceMedia.
	 */
	private void handleMediaFileNotFoundList() {
		List<Media> missedMediaList = sMediaDbAdapter.selectMediaFileNotFoundList();
		int SIZE = missedMediaList.size();

		for (int i = 0; i < SIZE; i++) {
			Media media = missedMediaList.get(i);
			String mediaUrl = media.getMediaURL();
			Uri mediaUri = null;
			boolean shouldFetchMedia = true;
			if (mediaUrl != null && !(mediaUrl.equals(""))) {
				mediaUri = Uri.parse(mediaUrl);
				File mediaFile = new File(mediaUri.getPath());
				if (mediaFile.exists()) {
					shouldFetchMedia = false;
				}
			}
			if (shouldFetchMedia) {
				String progressInfo = rString(R.string.downloading_file) + " " + String.valueOf(i) + "/" + String.valueOf(SIZE) + rString(R.string.ge) + " ...";
				publishProgress(progressInfo);

				// 本地文件需要从网络中获取
				JSONObject params = media.getJSONParams();
				String media_url = params.optString(STORAGE_URL, "");
				MediaStorageUrl mediaStorageUrl = new MediaStorageUrl(media_url);
				// Without a usable stored URL, the path falls back to the row's book and media
				// UUIDs, with a suffix chosen by media type: 1 or 4 jpg, 5 mp3, 3 3gp, 2 mp4, and
				// data otherwise.
				if (mediaStorageUrl.mediaUUID == null) {
					mediaStorageUrl.bookUUID = media.getBookUUID();
					mediaStorageUrl.mediaUUID = media.getMediaUUID();
					mediaStorageUrl.suffix = "data";
					int mediaType = media.getMediaType();
					if (mediaType == 1 || mediaType == 4) {
						mediaStorageUrl.suffix = "jpg";
					} else if (mediaType == 5) {
						mediaStorageUrl.suffix = "mp3";
					} else if (mediaType == 3) {
						mediaStorageUrl.suffix = "3gp";
					} else if (mediaType == 2) {
						mediaStorageUrl.suffix = "mp4";
					}
				}
				File mediaFile = mediaStorageUrl.getLocalFile();
				if (mediaFile == null) {
					reportError("fail to create local media file");
					return;
				}
				boolean success = fetchMediaFile(media.getCreatedMember(), media.getMediaUUID(), media.getBookUUID(), mediaFile);
				// Other download failures skip the row and leave mErrorCode set.
				if (!success) {
					if (mErrorCode == ERROR_CODE_FILE_NOT_FOUND) {
						mErrorCode = 0;
						media.setDeleteFlag(1);
						sMediaDbAdapter.replaceMedia(media);
					}
					continue;
				} else {
					mediaUri = Uri.fromFile(mediaFile);
					media.setMediaUri(mediaUri);
				}
			}

			// 检查缩略图是否存在，如果不存在，则需要重新生成一份缩略图文件
			int media_type = media.getMediaType();
			if (media_type == 1 || media_type == 4) {
				String thumbnailUrl = media.getThumbnailURL();
				// Only an empty thumbnail URL starts a rebuild; a row that already has one is not
				// checked.
				if (thumbnailUrl == null || thumbnailUrl.equals("")) {
					thumbnailUrl = getThumbnailUrl(media.getBookUUID(), media.getMediaUUID());
					if (!thumbnailUrl.equals("") && !(new File(Uri.parse(thumbnailUrl).getPath()).exists())) {
						thumbnailUrl = newThumbnail(mediaUri, media.getBookUUID(), media.getMediaUUID());
						if (!thumbnailUrl.equals("")) {
							media.setThumbnailURL(thumbnailUrl);
						} else {
							media.setDeleteFlag(1);
						}
					}
				}
			}
			sMediaDbAdapter.replaceMedia(media);
		}
	}

	/**
	 * Downloads a storage path to a temp file and renames it onto saveTo, returning true only when
	 * both succeed. A client error is stored with the client's own code and message, which is how
	 * ERROR_CODE_FILE_NOT_FOUND reaches the callers; a failed rename returns false without setting
	 * an error.
	 */
	private boolean fetchMediaFileFromBaidu(String source, File saveTo) {
		boolean fetched = false;
		BaiduPCSClient api = new BaiduPCSClient();
		api.setAccessToken(sUserPrefDbAdapter.getBaiduStorageAccessToken());
		File tmpFile = new File(sFileAdapter.getTempFilePath("tmp"));
		BaiduPCSActionInfo.PCSSimplefiedResponse response = api.downloadFile(source, tmpFile.getPath());
		if (response.errorCode != 0) {
			setError(response.errorCode, response.message);
		} else {
			boolean successs = tmpFile.renameTo(saveTo);
			if (successs) {
				fetched = true;
			}
		}
		return fetched;
	}

	/**
	 * Asks the server for one media file with a timeout value of 10 * 60 * 1000 = 600000. An
	 * application/octet-stream reply is the file itself, saved to a temp file and renamed onto
	 * saveTo. Any other content type is read as a JSON error and mapped through handleAPIError,
	 * with codes 110, 111 and 304 replaced by the unauthorized-netdisk message. The result is true
	 * only after a successful rename.
	 */
	private boolean fetchMediaFile(Integer createdMember, String mediaUUID, String bookUUID, File saveTo) {
		boolean fetched;

		Util.logD("fetchMediaFile " + mediaUUID);
		int timeout = 10 * 60 * 1000;
		APIRequest req = new APIRequest(mContext, "fetch_media_file", timeout);
		req.addParam("user_id", mUserID);
		req.addParam("token", mUserToken);
		req.addParam("media_uuid", mediaUUID);
		req.addParam("book_uuid", bookUUID);
		req.addParam("created_member", createdMember);

		HttpResponse response = req.getResponse();
		// A null response is recorded as a timeout under ERROR_CODE_ERROR.
		if (response == null) {
			setError(rString(R.string.connection_timeout));
			fetched = false;
		} else {
			InputStream stream;
			try {
				stream = response.getEntity().getContent();
			} catch (Exception e) {
				reportError(e.getMessage());
				setError(rString(R.string.connection_failed));
				return false;
			}
			String contentType = response.getFirstHeader("Content-type").getValue().trim();
			if (contentType.equalsIgnoreCase("application/octet-stream")) {
				// download media success
				File tmpFile = new File(sFileAdapter.getTempFilePath("tmp"));
				boolean successs = Util.saveStreamToFile(stream, tmpFile);
				if (!successs) {
					setError(rString(R.string.connection_failed));
					fetched = false;
				} else {
					boolean moved = tmpFile.renameTo(saveTo);
					fetched = moved;
				}
			} else {
				String json = Util.inputStream2String(stream);
				try {
					JSONObject res = new JSONObject(json);
					if (res.getInt("errCode") != 0) {
						handleAPIError(res, req.getAPIName());
						if (mErrorCode == 110 || mErrorCode == 111 || mErrorCode == 304) {
							setError(rString(R.string.baidu_netdisk_unauthorized));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					setError(rString(R.string.respose_wrong));
				}
				fetched = false;
			}
		}
		return fetched;
	}

	/**
	 * Uploads in a fixed order and stops at the first step that sets mErrorCode: preferences,
	 * books, contents, labels, then media. Media work also needs wifi and a non-empty storage
	 * token. Files go up before the media list because postMediaList sends only rows whose params
	 * already hold STORAGE_URL, which postMediaFile writes; the missing-file repair runs last.
	 */
	private void post() {
		postUserPref();
		if (mErrorCode != 0)
			return;

		postBookList();
		if (mErrorCode != 0)
			return;
		postContentList();
		if (mErrorCode != 0)
			return;

		postLabelList();
		if (mErrorCode != 0)// 进入handleMedia前需要网络是wifi，并且没有错误
			return;

		if (!NetworkManager.getInstance(mContext).isWifi())
			return;
		String accessToken = sUserPrefDbAdapter.getBaiduStorageAccessToken();
		if (accessToken == null || accessToken.equals(""))
			return;
		postMediaFile();
		if (mErrorCode != 0)
			return;
		postMediaList();
		if (mErrorCode != 0)
			return;
		handleMediaFileNotFoundList();
	}

	/**
	 * Posts each changed label's name, type and delete flag as one JSON array; lablesSyncFinished
	 * is called only when errCode is 0, and otherwise the error is recorded.
	 */
	private void postLabelList() {
		List<Label> labellist = LabelDbAdapter.getInstance(mContext).selectUpdatedLabelList();
		if (labellist.isEmpty()) {
			Util.logD("no label list to post");
			return;
		}
		Util.logE("label post");
		JSONObject label;
		JSONArray label_list = new JSONArray();
		for (Label l : labellist) {
			label = new JSONObject();
			try {
				label.put("label_name", l.getLabelName());
				label.put("label_type", l.getLabelType());
				label.put("delete_flag", l.getDeleteFlag());

				label_list.put(label);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		APIRequest req = new APIRequest(mContext, "post_label_list");
		req.addParam("user_id", mUserID);
		req.addParam("token", mUserToken);
		req.addParam("sync_key", mUserSyncKey);
		req.addParam("label_list", label_list.toString());
		JSONObject jsonRes = req.getJSONResponse();
		if (jsonRes.optInt("errCode") != 0) {
			handleAPIError(jsonRes, req.getAPIName());
		} else {
			LabelDbAdapter.getInstance(mContext).lablesSyncFinished();
		}
	}

	/**
	 * Sends changed preferences as name/value pairs; only on errCode 0 is
	 * updateAllUserPrefSyncFlag(0) called.
	 */
	private void postUserPref() {
		List<UserPref> userPrefList = sUserPrefDbAdapter.selectUpdatedUserPref();
		if (userPrefList.isEmpty()) {
			Util.logD("no usre_pref list to post");
			return;
		}

		JSONObject userPref;
		JSONArray user_pref_list = new JSONArray();
		for (UserPref pref : userPrefList) {
			userPref = new JSONObject();
			try {
				userPref.put("pref_name", pref.getPrefName());
				userPref.put("pref_value", pref.getPrefValue());

				user_pref_list.put(userPref);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		APIRequest req = new APIRequest(mContext, "post_user_pref");
		req.addParam("user_id", mUserID);
		req.addParam("token", mUserToken);
		req.addParam("sync_key", mUserSyncKey);
		req.addParam("user_pref", user_pref_list.toString());
		JSONObject res = req.getJSONResponse();

		if (res.optInt("errCode") != 0) {
			handleAPIError(res, req.getAPIName());
		} else {
			sUserPrefDbAdapter.updateAllUserPrefSyncFlag(0);
		}
	}

	/**
	 * Sends changed books with created and updated times in seconds through calendarToSeconds;
	 * only on errCode 0 is updateAllBookSyncFlag(0) called.
	 */
	private void postBookList() {
		List<Book> bookList = sBookDbAdapter.selectUpdatedBookList();
		if (bookList.isEmpty()) {
			Util.logD("no book list to post");
			return;
		}

		JSONObject book;
		JSONArray book_list = new JSONArray();
		for (Book b : bookList) {
			book = new JSONObject();
			try {
				book.put("book_uuid", b.getBookUUID());
				book.put("book_name", b.getBookName());
				book.put("params", b.getParams());
				book.put("created_member", b.getCreatedMember());// int
				book.put("created_time", Util.calendarToSeconds(b.getCreatedTime()));
				book.put("updated_member", b.getUpdatedMember());
				book.put("updated_time", Util.calendarToSeconds(b.getUpdatedTime()));
				book.put("delete_flag", b.getDeleteFlag());
				book_list.put(book);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		APIRequest req = new APIRequest(mContext, "post_book_list");
		req.addParam("user_id", mUserID);
		req.addParam("token", mUserToken);
		req.addParam("sync_key", mUserSyncKey);
		req.addParam("book_list", book_list.toString());
		JSONObject res = req.getJSONResponse();

		if (res.optInt("errCode") != 0) {
			handleAPIError(res, req.getAPIName());
		} else {
			sBookDbAdapter.updateAllBookSyncFlag(0);
		}
	}

	/**
	 * Follows the same pattern as postBookList for content rows, with content_time, created_time
	 * and updated_time in seconds; contentsSyncFinished is called only on errCode 0.
	 */
	private void postContentList() {
		List<Content> contentList = sContentDbAdapter.selectUpdatedContentList();
		if (contentList.isEmpty()) {
			Util.logD("no content list to post");
			return;
		}

		JSONObject content;
		JSONArray content_list = new JSONArray();
		for (Content c : contentList) {
			content = new JSONObject();
			try {
				content.put("content_uuid", c.getContentUUID());
				content.put("content_time", Util.calendarToSeconds(c.getContentTime()));
				content.put("book_uuid", c.getBookUUID());
				content.put("title", c.getTitle());
				content.put("description", c.getDescription());
				content.put("level_flag", c.getLevelFlag());
				content.put("lock_flag", c.getLockFlag());
				content.put("params", c.getParams());
				content.put("created_member", c.getCreatedMember());
				content.put("created_time", Util.calendarToSeconds(c.getCreatedTime()));
				content.put("updated_member", c.getUpdatedMember());
				content.put("updated_time", Util.calendarToSeconds(c.getUpdatedTime()));
				content.put("delete_flag", c.getDeleteFlag());

				content_list.put(content);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		APIRequest req = new APIRequest(mContext, "post_content_list");
		req.addParam("user_id", mUserID);
		req.addParam("token", mUserToken);
		req.addParam("sync_key", mUserSyncKey);
		req.addParam("content_list", content_list.toString());
		JSONObject res = req.getJSONResponse();

		if (res.optInt("errCode") != 0) {
			handleAPIError(res, req.getAPIName());
		} else {
			sContentDbAdapter.contentsSyncFinished();
		}
	}

	/**
	 * Uploads the files of rows from selectUpdatedMediaList(2) through the storage client, after a
	 * quota call shows the account is reachable. Each uploaded or already-present file is recorded
	 * in the row's params as baidu_storage:<path> and saved with sync flag 1, the value
	 * postMediaList passes to selectUpdatedMediaList. A failed upload sets the error, but the loop
	 * goes on with the next file.
	 */
	protected void postMediaFile() {
		List<Media> mediaList = sMediaDbAdapter.selectUpdatedMediaList(2);
		if (mediaList.isEmpty()) {
			Util.logD("no media list to post");
			return;
		}
		BaiduPCSClient api = new BaiduPCSClient();
		api.setAccessToken(sUserPrefDbAdapter.getBaiduStorageAccessToken());
		// Only the status of the quota reply is checked; its figures are not used.
		BaiduPCSActionInfo.PCSQuotaResponse qutotaResponse = api.quota();
		if (qutotaResponse.status.errorCode != 0) {
			setError(qutotaResponse.status.errorCode, rString(R.string.baidu_netdisk_unavaiable));
			String msg = "quota error:" + qutotaResponse.status.message;
			reportError(msg);
			return;
		}
		int which = 0;
		int count = mediaList.size();
		BaiduUploadListener listener = new BaiduUploadListener();
		for (Media media : mediaList) {
			Uri mediaUri = media.getMediaUri();
			// Rows with no local URI are skipped without an error.
			if (mediaUri != null) {
				String mediaPath = mediaUri.getPath();
				String baiduPath = "/apps/记忆碎片/" + media.getBookUUID() + "/" + media.getMediaUUID();

				// Copies the local extension onto the remote name; the greedy .+ takes the text
				// after the last dot or underscore, e.g. /sd/m1.jpg gives .jpg and /sd/a_b.mp4
				// gives .mp4.
				Pattern suffixPattern = Pattern.compile(".+[\\._](\\w+)$");
				Matcher matches = suffixPattern.matcher(mediaPath);
				if (matches.matches()) {
					baiduPath += "." + matches.group(1);
				}
				which++;
				listener.setFileCount(which, count);
				api.meta(baiduPath);
				BaiduPCSActionInfo.PCSFileInfoResponse response = api.uploadFile(mediaPath, baiduPath, listener);
				if (response.status.errorCode == 0) {
					JSONObject mediaParams = media.getJSONParams();
					try {
						mediaParams.put(STORAGE_URL, BAIDU_STORAGE + ":" + response.commonFileInfo.path);
						mediaParams.put(STORAGE_FILESIZE, response.commonFileInfo.size);
						media.setJSONParams(mediaParams);
						// The md5 column takes the upload response's blockList value.
						media.setMediaMD5(response.commonFileInfo.blockList);
						media.setSyncFlag(1);
						sMediaDbAdapter.replaceMedia(media);
					} catch (JSONException e) {
						reportError("set STORAGE_URL fail : " + e.getMessage());
					}
				} else {
					// deal with errCode 31061(file exist)
					if (response.status.errorCode == 31061) {
						// A file already at the remote path is recorded with the path built here,
						// not one from the client, and no size is stored.
						JSONObject mediaParams = media.getJSONParams();
						try {
							mediaParams.put(STORAGE_URL, BAIDU_STORAGE + ":" + baiduPath);
						} catch (JSONException e) {
							reportError("set STORAGE_URL fail : " + e.getMessage());
						}
						media.setJSONParams(mediaParams);
						media.setSyncFlag(1);
						sMediaDbAdapter.replaceMedia(media);
						continue;
					}
					// Later failures in the loop overwrite this error, so the last one is what the
					// listener sees.
					setError(response.status.errorCode, rString(R.string.upload_file_to_baidu_netdisk_failed));
					String errMsg = "upload_file_to_baidu_netdisk_failed:" + String.valueOf(response.status.errorCode) + response.status.message;
					reportError(errMsg);
				}
			}
		}
	}

	/**
	 * Sends only rows whose params contain STORAGE_URL, with params serialized by toString(1),
	 * which indents nested JSON by one space; mediasSyncFinished is called only on errCode 0.
	 */
	protected void postMediaList() {
		List<Media> mediaList = sMediaDbAdapter.selectUpdatedMediaList(1);
		if (mediaList.isEmpty()) {
			Util.logD("no media list to post");
			return;
		}

		JSONArray jsonMediaList = new JSONArray();
		for (Media media : mediaList) {
			try {
				JSONObject jsonMedia = new JSONObject();

				JSONObject mediaParams = media.getJSONParams();
				if (mediaParams.has(STORAGE_URL)) {
					String mediaURL = mediaParams.getString(STORAGE_URL);

					jsonMedia.put("media_url", mediaURL);

					jsonMedia.put("media_uuid", media.getMediaUUID());
					jsonMedia.put("book_uuid", media.getBookUUID());
					jsonMedia.put("content_uuid", media.getContentUUID());
					jsonMedia.put("media_type", media.getMediaType());
					jsonMedia.put("description", media.getDescription());
					jsonMedia.put("delete_flag", media.getDeleteFlag());
					jsonMedia.put("params", mediaParams.toString(1));

					jsonMediaList.put(jsonMedia);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		APIRequest req = new APIRequest(mContext, "post_media_list");
		req.addParam("user_id", mUserID);
		req.addParam("token", mUserToken);
		req.addParam("sync_key", mUserSyncKey);
		req.addParam("media_list", jsonMediaList.toString());
		JSONObject res = req.getJSONResponse();

		if (res.optInt("errCode") != 0) {
			handleAPIError(res, req.getAPIName());
		} else {
			sMediaDbAdapter.mediasSyncFinished();
		}
	}

	/**
	 * Runs after every clean fetch, whether or not the upload stage failed, when shouldAutoBackup
	 * allows it.
	 */
	public void localBackup() {
		if (FileAdapter.getInstance(mContext).shouldAutoBackup()) {
			publishProgress(rString(R.string.syncing_local_backuping));
			BackupAdapter.getInstance(mContext).backup();
		}
	}

	/**
	 * Returns the file URI string for the book's thumb_jpg path, or "" when the file adapter
	 * returns no file; callers treat "" as failure.
	 */
	private String getThumbnailUrl(String bookUUID, String mediaUUID) {
		File thumbFile = sFileAdapter.getMediaFile(bookUUID, mediaUUID, "thumb_jpg");
		String url;
		if (thumbFile == null) {
			url = "";
		} else {
			Uri thumbUri = Uri.fromFile(thumbFile);
			url = thumbUri.toString();
		}
		return url;
	}

	/**
	 * Makes a thumbnail from mediaUri at a temporary URI, then moves it to the thumb_jpg path;
	 * returns that URL, or "" when generation, path lookup or the move fails.
	 */
	private String newThumbnail(Uri mediaUri, String bookUUID, String mediaUUID) {
		Uri tmpUri = Util.saveThumbnail(mContext, mediaUri);
		String thumbUrl;
		if (tmpUri == null) {
			thumbUrl = "";
		} else {
			thumbUrl = getThumbnailUrl(bookUUID, mediaUUID);
			if (!thumbUrl.equals("")) {
				Uri thumbUri = Uri.parse(thumbUrl);
				boolean success = sFileAdapter.move(tmpUri, thumbUri);
				Util.logD("new thumbnail,  url = " + thumbUri.getPath());
				if (!success) {
					thumbUrl = "";
				}
			}
		}
		return thumbUrl;
	}

	/**
	 * Parses server text as GMT+8 wall time with the CHINA locale and returns a Calendar in the
	 * default zone. A null format means yyyy-MM-dd, and unparsable text returns null. A new
	 * SimpleDateFormat is built on each call.
	 */
	private Calendar getCalendarFromString(String t, String format) {
		if (format == null) {
			format = "yyyy-MM-dd";
		}
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		Date date;
		try {
			date = sdf.parse(t);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}

	/**
	 * Maps errCode 106 to ERROR_CODE_LOGIN_ERROR, -2 and -3 to ERROR_CODE_CONNNECTION_FAIL, and
	 * any other nonzero code to itself. Only that last case is also sent to reportError with the
	 * API name; errCode 0 changes nothing.
	 */
	private void handleAPIError(JSONObject res, String api_name) {
		int errCode = res.optInt("errCode");
		if (errCode == 106) {// invalid user_id or token
			setError(ERROR_CODE_LOGIN_ERROR, res.optString("errMsg"));
		} else if (errCode == -2 || errCode == -3) {
			setError(ERROR_CODE_CONNNECTION_FAIL, res.optString("errMsg"));
		} else if (errCode != 0) {
			setError(errCode, res.optString("errMsg"));
			String msg = "[sync_api] " + api_name + " return error[" + String.valueOf(res.optInt("errCode")) + "] " + res.optString("errMsg");
			reportError(msg);
		}
	}

	/**
	 * Passes the message to Util.reportError without touching mErrorCode.
	 */
	private void reportError(String errMsg) {
		Util.reportError(mContext, errMsg);
	}

	private void setError(String errMsg) {
		setError(ERROR_CODE_ERROR, errMsg);
	}

	/**
	 * Overwrites any earlier error; doInBackground and post read mErrorCode after each step to
	 * decide whether to stop.
	 */
	private void setError(int errCode, String errMsg) {
		this.mErrorCode = errCode;
		this.mErrorMessage = errMsg;
	}

	/**
	 * Must be set before execute for onPreExecute to reach it; with null, every callback is
	 * skipped.
	 */
	public void setSyncListener(SyncListener l) {
		mSyncListener = l;
	}

	/**
	 * Splits a storage URL. For "baidu_storage:/dir/b1/m1.jpg" the regex gives bookUUID b1,
	 * mediaUUID m1 and suffix jpg, and splitting on ":" gives domain baidu_storage and path
	 * /dir/b1/m1.jpg. A URL not ending in /word/word.word leaves those three fields null, and one
	 * without a colon leaves domain and path null.
	 */
	private static class MediaStorageUrl {
		public String bookUUID;
		public String mediaUUID;
		public String suffix;
		public String domain;
		public String path;

		public MediaStorageUrl(String mediaStorageUrl) {
			if (mediaStorageUrl != null) {
				Pattern pattern = Pattern.compile(".+/(\\w+)/(\\w+)\\.(\\w+)$");
				Matcher matcher = pattern.matcher(mediaStorageUrl);
				if (matcher.matches()) {
					bookUUID = matcher.group(1);
					mediaUUID = matcher.group(2);
					suffix = matcher.group(3);
				} else {
					bookUUID = null;
					mediaUUID = null;
					suffix = null;
				}

				// Only the text between the first and the second colon becomes path.
				String[] items = mediaStorageUrl.split(":");
				if (items.length > 1) {
					domain = items[0];
					path = items[1];
				}
			}
		}

		/**
		 * Returns whatever FileAdapter.getMediaFile gives for these fields; callers treat null as
		 * failure.
		 */
		public File getLocalFile() {
			return sFileAdapter.getMediaFile(bookUUID, mediaUUID, suffix);
		}

		public boolean isBaiduStorage() {
			return domain != null && domain.equalsIgnoreCase(SyncTask.BAIDU_STORAGE);
		}
	}

	/**
	 * AsyncTask invokes these on the main thread; a finished run calls onFail or onSuccess and
	 * then onPostExecute.
	 */
	public interface SyncListener {
		public void onFail(int errCode, String errMsg);

		public void onSuccess();

		public void onPostExecute();

		public void onPreExecute();

		public void onProgressUpdate(String... values);
	}

	/**
	 * Inner rather than static so it can call publishProgress; setFileCount is called before each
	 * upload so the text shows the file's position, e.g. 2/5.
	 */
	private class BaiduUploadListener extends BaiduPCSStatusListener {
		private int mWhich;
		private int mCount;

		public void setFileCount(int which, int count) {
			mWhich = which;
			mCount = count;
		}

		@Override
		public void onProgress(long bytes, long total) {
			// Example: 512 of 2048 bytes gives 25.0, shown as 25%.
			float percent = (float) (bytes * 100.0 / total);
			String progressInfo = rString(R.string.uploading_file) + " " + String.valueOf(mWhich) + "/" + String.valueOf(mCount) + rString(R.string.ge) + " " + String.valueOf((int) percent) + "%";
			publishProgress(progressInfo);
		}
	}
}
