/*
 * A serializable value object for one media record. It holds identifiers linking the record to a
 * content item and a book, the media and thumbnail URLs, a checksum, a type, a description, a
 * free-form params string, creator and updater audit fields, and delete and sync flags. The full
 * constructor copies every value as given, while the short one fills defaults for a newly created
 * record. The URL can be read and written as a string or as a Uri. The params can be read and
 * written as raw text or as a JSONObject, and the JSON helpers absorb empty or malformed text
 * instead of throwing.
 */
package cn.privodor.happibox.model;

import android.net.Uri;

import java.io.Serializable;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Media implements Serializable {
	/**
	 * Fixed so that instances serialized earlier still deserialize; changing it makes old
	 * serialized data unreadable.
	 */
	private static final long serialVersionUID = 5446404267115873334L;

	private String mMediaUUID;
	private String mContentUUID;
	private String mBookUUID;
	private String mMediaURL;
	private String mMediaMD5;
	private String mThumbnailURL;
	private Integer mMediaType;
	private String mDescription;
	/**
	 * JSON text, possibly null or empty; getJSONParams and setJSONParams convert between this
	 * string and a JSONObject.
	 */
	private String mParams;
	private Integer mCreatedMember;
	private Calendar mCreatedTime;
	private Integer mUpdatedMember;
	private Calendar mUpdatedTime;
	private Integer mDeleteFlag;
	private Integer mSyncFlag;

	public Media(String media_uuid, String content_uuid, String book_uuid,
			String media_url, String media_md5, String thumbnail_url,
			Integer media_type, String description, String params,
			Integer created_member, Calendar created_time,
			Integer updated_member, Calendar updated_time, Integer delete_flag,
			Integer sync_flag) {
		mMediaUUID = media_uuid;
		mContentUUID = content_uuid;
		mBookUUID = book_uuid;
		mMediaURL = media_url;
		mMediaMD5 = media_md5;
		mThumbnailURL = thumbnail_url;
		mMediaType = media_type;
		mDescription = description;
		mParams = params;
		mCreatedMember = created_member;
		mCreatedTime = created_time;
		mUpdatedMember = updated_member;
		mUpdatedTime = updated_time;
		mDeleteFlag = delete_flag;
		mSyncFlag = sync_flag;
	}

	/**
	 * Sets the checksum to an empty string and makes the updater equal to the creator. It sets the
	 * delete flag to 0 and the sync flag to 2. The two Calendar.getInstance() calls are separate,
	 * so the created and updated times can differ by a few milliseconds.
	 */
	public Media(String media_uuid, String content_uuid, String book_uuid,
			String media_url, String thumbnai_url, Integer media_type,
			String description, String params, Integer created_member) {
		mMediaUUID = media_uuid;
		mContentUUID = content_uuid;
		mBookUUID = book_uuid;
		mMediaURL = media_url;
		mMediaMD5 = "";
		mThumbnailURL = thumbnai_url;
		mMediaType = media_type;
		mDescription = description;
		mParams = params;
		mCreatedMember = created_member;
		mCreatedTime = Calendar.getInstance();
		mUpdatedMember = created_member;
		mUpdatedTime = Calendar.getInstance();
		mDeleteFlag = 0;
		mSyncFlag = 2;
	}

	public String getMediaUUID() {
		return mMediaUUID;
	}

	public void setMediaUUID(String meida_uuid) {
		mMediaUUID = meida_uuid;
	}

	public String getContentUUID() {
		return mContentUUID;
	}

	public void setContentUUID(String content_uuid) {
		mContentUUID = content_uuid;
	}

	public String getBookUUID() {
		return mBookUUID;
	}

	public void setBookUUID(String book_uuid) {
		mBookUUID = book_uuid;
	}

	public String getMediaURL() {
		return mMediaURL;
	}

	/**
	 * Returns null for a null or empty URL rather than parsing it, so callers must check for null
	 * before using the Uri.
	 */
	public Uri getMediaUri() {
		return mMediaURL != null && !mMediaURL.equals("") ? Uri
				.parse(mMediaURL) : null;
	}

	public void setMediaURL(String media_url) {
		mMediaURL = media_url;
	}

	/**
	 * The argument must not be null, because calling toString() on null throws a
	 * NullPointerException.
	 */
	public void setMediaUri(Uri media_uri) {
		mMediaURL = media_uri.toString();
	}

	public String getMediaMD5() {
		return mMediaMD5;
	}

	public void setMediaMD5(String media_md5) {
		mMediaMD5 = media_md5;
	}

	public String getThumbnailURL() {
		return mThumbnailURL;
	}

	public void setThumbnailURL(String thumbnail_url) {
		mThumbnailURL = thumbnail_url;
	}

	public Integer getMediaType() {
		return mMediaType;
	}

	public void setMediaType(Integer media_type) {
		mMediaType = media_type;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public String getParams() {
		return mParams;
	}

	/**
	 * Never returns null: null, empty or unparsable text all yield a new empty object, and a parse
	 * error is only logged. A fresh object is built on each call, so edits to it are kept only if
	 * passed back through setJSONParams.
	 */
	public JSONObject getJSONParams() {
		JSONObject params;

		if (mParams != null && !mParams.equals("")) {
			try {
				params = new JSONObject(mParams);
			} catch (JSONException e) {
				e.printStackTrace();
				params = new JSONObject();
			}
		} else {
			params = new JSONObject();
		}

		return params;
	}

	/**
	 * Null is stored as "{}". toString(1) pretty-prints with one space of indent per level, so
	 * {"a":1} is stored as three lines: "{", then " \"a\": 1", then "}". If serialization fails,
	 * "{}" is stored instead.
	 */
	public void setJSONParams(JSONObject params) {
		if (params == null) {
			mParams = "{}";
		} else {
			try {
				mParams = params.toString(1);
			} catch (JSONException e) {
				e.printStackTrace();
				mParams = "{}";
			}
		}
	}

	/**
	 * Stores the text unchecked; text that is not valid JSON later reads back as an empty object
	 * from getJSONParams.
	 */
	public void setParams(String params) {
		mParams = params;
	}

	public Integer getCreatedMember() {
		return mCreatedMember;
	}

	public void setCreatedMember(Integer created_member) {
		mCreatedMember = created_member;
	}

	public Calendar getCreatedTime() {
		return mCreatedTime;
	}

	public void setCreatedTime(Calendar created_time) {
		mCreatedTime = created_time;
	}

	public Integer getUpdatedMember() {
		return mUpdatedMember;
	}

	public void setUpdatedMember(Integer updated_member) {
		mUpdatedMember = updated_member;
	}

	public Calendar getUpdatedTime() {
		return mUpdatedTime;
	}

	public void setUpdatedTime(Calendar updated_time) {
		mUpdatedTime = updated_time;
	}

	public Integer getDeleteFlag() {
		return mDeleteFlag;
	}

	public void setDeleteFlag(Integer delete_flag) {
		mDeleteFlag = delete_flag;
	}

	public Integer getSyncFlag() {
		return mSyncFlag;
	}

	public void setSyncFlag(Integer sync_flag) {
		mSyncFlag = sync_flag;
	}
}
