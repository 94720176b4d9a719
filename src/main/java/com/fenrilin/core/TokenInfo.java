/*
 * Holds a third-party credential (app key, token, token secret, expiry, user ID and platform) and
 * converts it between constructor arguments, JSON text or objects, and an Android Parcel. Both
 * JSON constructors go through parseJson, which turns each absent key into an empty string, or a
 * null platform, and throws an unchecked exception on bad input. getJsonString writes all six keys
 * back, replacing null or empty values with empty strings. writeToParcel and CREATOR must handle
 * the fields in the same order. Equality and hashing look only at the token.
 */
package com.fenrilin.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方认证信息实体
 */
public class TokenInfo implements Parcelable {

	/**
	 * Key names shared by parseJson and getJsonString; renaming one makes strings written before
	 * the change parse with that field empty, since an absent key becomes "".
	 */
	public static final String TOKEN_KEY = "token";

	public static final String TOKEN_SECRET_KEY = "tokenSecret";
	public static final String EXPIRED_KEY = "expired";
	public static final String PLATFORM_KEY = "platformId";
	public static final String APP_KEY = "appKey";
	public static final String USERID_KEY = "userID";

	private String appKey;
	private String token;
	private String tokenSecret;
	private String expiredTime;
	private String userID;
	private PlatformType platform;

	/**
	 * Used only by CREATOR, which fills every field straight from the parcel.
	 */
	TokenInfo() {
	}

	/**
	 * 认证初始化，userID 使用默认值。
	 * @param appKey --必填 appKey
	 * @param token --必填 产生的token，用于第三方API请求
	 * @param tokenSecret --必填 token密码，用于第三方API请求
	 * @param expiredTime --选填，token期限
	 * @param platform --必填 初始化该对象的平台
	 */
	public TokenInfo(String appKey, String token, String tokenSecret, String expiredTime, PlatformType platform) {
		// Fills the user ID with Constants.DEFAULT_USERID.
		this(appKey, token, tokenSecret, expiredTime, Constants.DEFAULT_USERID, platform);
	}
	
	/**
	 * 认证初始化。
	 * @param appKey --必填 appKey
	 * @param token --必填 产生的token，用于第三方API请求
	 * @param tokenSecret --必填 token密码，用于第三方API请求
	 * @param expiredTime --选填，token期限
	 * @param userID --选填，用户ID
	 * @param platform --必填 初始化该对象的平台
	 */
	public TokenInfo(String appKey, String token, String tokenSecret, String expiredTime, String userID, PlatformType platform) {
		this.appKey = appKey;
		this.token = token;
		this.tokenSecret = tokenSecret;
		this.expiredTime = expiredTime;
		this.platform = platform;
		this.userID = userID;
	}

	/**
	 * 由jsonstring初始化。
	 * @param jsonStr --必填 存储该实体信息的jsonstring
	 */
	public TokenInfo(String jsonStr) {
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			parseJson(jsonObj);
		} catch (JSONException e) {
			// Malformed JSON text becomes an unchecked exception wrapping the JSONException's
			// cause, so this constructor never returns a half-filled object.
			throw new RuntimeException(e.getCause());
		}
	}

	/**
	 * 由jsonobject初始化。
	 * @param jsonObj --必填 jsonobject，用于初始化该对象属性
	 */
	public TokenInfo(JSONObject jsonObj) {
		parseJson(jsonObj);
	}

	/**
	 * Rejects a null object outright, then reads each field only if its key is present, so
	 * {"token":"abc"} gives token "abc", an empty string for the other four strings and a null
	 * platform.
	 */
	private void parseJson(JSONObject jsonObj) {
		if (jsonObj == null) {
			throw new RuntimeException("invalid json object, the object is empty or null!");
		}

		try {
			this.appKey = jsonObj.has(APP_KEY) ? jsonObj.getString(APP_KEY) : "";
			this.token = jsonObj.has(TOKEN_KEY) ? jsonObj.getString(TOKEN_KEY) : "";
			this.tokenSecret = jsonObj.has(TOKEN_SECRET_KEY) ? jsonObj.getString(TOKEN_SECRET_KEY) : "";
			this.expiredTime = jsonObj.has(EXPIRED_KEY) ? jsonObj.getString(EXPIRED_KEY) : "";
			// The platform alone defaults to null rather than "", and its id string is resolved
			// through PlatformType.getPlatfromById.
			this.platform = jsonObj.has(PLATFORM_KEY) ? PlatformType.getPlatfromById(jsonObj.getString(PLATFORM_KEY)) : null;
			this.userID = jsonObj.has(USERID_KEY) ? jsonObj.getString(USERID_KEY) : "";

		} catch (JSONException e) {
			// A failing getString aborts the constructor with an unchecked exception instead of
			// leaving some fields unset.
			throw new RuntimeException("invalid json object, no required value!");
		}
	}

	/**
	 * 返回该对象的jsonstring
	 */
	public String getJsonString() {
		// Every key is always written, so a round trip turns null into "": a null token comes back
		// from new TokenInfo(getJsonString()) as "".
		JSONObject jsonObject = new JSONObject();
		String ret = "";

		try {
			jsonObject.put(APP_KEY, TextUtils.isEmpty(appKey) ? "" : appKey);
			jsonObject.put(TOKEN_KEY, TextUtils.isEmpty(token) ? "" : token);
			jsonObject.put(TOKEN_SECRET_KEY, TextUtils.isEmpty(tokenSecret) ? "" : tokenSecret);
			jsonObject.put(EXPIRED_KEY, TextUtils.isEmpty(expiredTime) ? "" : expiredTime);
			jsonObject.put(PLATFORM_KEY, platform == null ? "" : platform.getPlatformId());
			jsonObject.put(USERID_KEY, userID == null ? "" : userID);

			ret = jsonObject.toString();
		} catch (JSONException e) {
		}

		// Stays "" if building the JSON fails, so callers get an empty string rather than null.
		return ret;
	}

	/*
	 * For Parcelable
	 */

	public static Parcelable.Creator<TokenInfo> CREATOR = new Parcelable.Creator<TokenInfo>() {

		public TokenInfo[] newArray(int size) {
			return new TokenInfo[size];
		}

		// Reads appKey, token, tokenSecret, expiredTime, userID, then platform, exactly the order
		// writeToParcel writes; changing one side alone shifts values into the wrong fields.
		public TokenInfo createFromParcel(Parcel source) {
			TokenInfo info = new TokenInfo();
			info.appKey = source.readString();
			info.token = source.readString();
			info.tokenSecret = source.readString();
			info.expiredTime = source.readString();
			info.userID = source.readString();
			info.platform = source.readParcelable(PlatformType.class.getClassLoader());
			return info;
		}
	};

	public int describeContents() {
		return 0;
	}

	/**
	 * The platform goes last because it is a nested Parcelable read back with PlatformType's class
	 * loader.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(appKey);
		dest.writeString(token);
		dest.writeString(tokenSecret);
		dest.writeString(expiredTime);
		dest.writeString(userID);
		dest.writeParcelable(platform, flags);
	}

	/**
	 * 设置appkey
	 */
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	/**
	 * 返回appkey
	 */
	public String getAppKey() {
		return appKey;
	}

	/**
	 * 设置用户ID
	 */
	public void setUserID(String userID) {
		this.userID = userID;
	}

	/**
	 * 返回用户ID
	 */
	public String getUserID() {
		// A null user ID is replaced by "" and stored, so later reads, toString included, see ""
		// until setUserID(null) is called again.
		if (userID == null) {
			userID = "";
		}
		return userID;
	}

	/**
	 * 返回token
	 */
	public String getToken() {
		return token;
	}

	/**
	 * 设置token
	 */
	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * 返回tokenSecret
	 */
	public String getTokenSecret() {
		return tokenSecret;
	}

	/**
	 * 设置tokenSecret
	 */
	public void setTokenSecret(String tokenSecret) {
		this.tokenSecret = tokenSecret;
	}

	/**
	 * 返回expiredTime
	 */
	public String getExpiredTime() {
		return expiredTime;
	}

	/**
	 * 设置expiredTime
	 */
	public void setExpiredTime(String expiredTime) {
		this.expiredTime = expiredTime;
	}

	/**
	 * 返回PlatformType
	 */
	public PlatformType getPlatform() {
		return platform;
	}

	/**
	 * 设置PlatformType
	 */
	public void setPlatform(PlatformType platform) {
		this.platform = platform;
	}

	/*
	 * equals
	 */

	@Override
	public int hashCode() {
		// Hashes only the token, matching equals, so two instances with the same token but
		// different platforms or secrets land in the same hash bucket and compare equal.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((token == null) ? 0 : token.hashCode());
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
		TokenInfo other = (TokenInfo) obj;
		// Two null tokens count as equal; other fields are ignored.
		if (token == null) {
			if (other.token != null)
				return false;
		} else if (!token.equals(other.token))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "TokenInfo [appKey=" + appKey + ", token=" + token + ", tokenSecret=" + tokenSecret + ", expiredTime=" + expiredTime + ", userID=" + userID + ", platform=" + platform
				+ "]";
	}

}
