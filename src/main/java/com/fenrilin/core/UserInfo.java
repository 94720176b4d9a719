/*
 * Holds a third-party user's nickname, user ID and platform, built from JSON text or objects and
 * written back to JSON or to an Android Parcel. JSON errors are logged, not thrown, and absent
 * keys leave fields null, so a bad input yields an empty object rather than a failure. Equality
 * and hashing use the platform and user ID but not the nickname.
 */
package com.fenrilin.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方用户信息实体
 */
public class UserInfo implements Parcelable {

	public static final String KEY_NICKNAME = "nickname";
	public static final String KEY_USERID = "userID";
	public static final String KEY_PLATFORM_ID = "platformId";

	private PlatformType platform;
	private String nickname;
	private String userId;

	public UserInfo() {
	}

	public UserInfo(JSONObject jsonObj) {
		parseJSON(jsonObj);
	}

	public UserInfo(String jsonString) {
		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			parseJSON(jsonObj);
		} catch (JSONException e) {
			// On malformed text the error is only logged and every field stays null.
			Log.e("UserInfo", "JSONException", e);
		}
	}

	/**
	 * A null object is ignored; keys are read in the order nickname, user ID, platform, so an
	 * exception partway keeps the fields already set.
	 */
	private void parseJSON(JSONObject jsonObj) {
		try {
			if (jsonObj != null) {
				if (jsonObj.has(KEY_NICKNAME)) {
					this.nickname = jsonObj.getString(KEY_NICKNAME);
				}

				if (jsonObj.has(KEY_USERID)) {
					this.userId = jsonObj.getString(KEY_USERID);
				}

				if (jsonObj.has(KEY_PLATFORM_ID)) {
					String platformId = jsonObj.getString(KEY_PLATFORM_ID);
					this.platform = PlatformType.getPlatfromById(platformId);
				}
			}
		} catch (JSONException e) {
			Log.e("UserInfo", "JSONException", e);
		}
	}

	/**
	 * Requires the platform to be set, because its id is read without a check; a null nickname or
	 * user ID is dropped from the output, since org.json's put with a null value removes the key.
	 */
	public String getJsonString() {
		String jsonString = null;
		
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(KEY_NICKNAME, nickname);
			jsonObject.put(KEY_USERID, userId);
			jsonObject.put(KEY_PLATFORM_ID, platform.getPlatformId());

			jsonString = jsonObject.toString();
		} catch (JSONException e) {
			Log.e("UserInfo", "JSONException", e);
		}
		
		// Null if a put failed.
		return jsonString;
	}

	/*
	 * equals
	 */

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Combines platform and user ID, the same fields equals checks, so equal objects hash
		// alike.
		result = prime * result + ((platform == null) ? 0 : platform.hashCode());
		result = prime * result + ((userId != null) ? userId.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UserInfo other = (UserInfo) obj;
		// Platforms are compared with !=, that is by identity, not by equals.
		if (platform != other.platform)
			return false;
		if (userId == null) {
			if (other.userId != null)
				return false;
		} else if (!userId.equals(other.userId))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "UserInfo [platform=" + platform + ", nickname=" + nickname + ", userId=" + userId + "]";
	}

	/*
	 * For Parcelable
	 */

	public int describeContents() {
		return 0;
	}

	/**
	 * Order is nickname, user ID, platform, matching createFromParcel.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(nickname);
		dest.writeString(userId);
		dest.writeParcelable(platform, flags);
	}

	public static Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {

		public UserInfo[] newArray(int size) {
			return new UserInfo[size];
		}

		public UserInfo createFromParcel(Parcel source) {
			UserInfo ui = new UserInfo();
			ui.setNickname(source.readString());
			ui.setUserId(source.readString());
			ui.setPlatform(source.readParcelable(PlatformType.class.getClassLoader()));
			return ui;
		}
	};

	/*
	 * setter / getter
	 */

	/**
	 * 返回platformType
	 */
	public PlatformType getPlatform() {
		return platform;
	}

	/**
	 * 设置platformType
	 */
	public void setPlatform(PlatformType platform) {
		this.platform = platform;
	}

	/**
	 * 返回nickname
	 */
	public String getNickname() {
		return nickname;
	}

	/**
	 * 设置nickname
	 */
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	/**
	 * 返回userID
	 */
	public String getUserID() {
		return userId;
	}

	/**
	 * 设置userID
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	
}
