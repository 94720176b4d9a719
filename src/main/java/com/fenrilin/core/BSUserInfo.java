/*
 * Keeps an in-memory set of UserInfo records mirrored in a SharedPreferences store, where each
 * entry's key is the platform id joined with the user id and its value is the record's JSON
 * string. getInstance fills the single shared instance from the stored values, after which callers
 * filter, add or remove records. Each change updates the set and commits the same key to storage.
 * Bound user names are read separately, from another preference file, by fixed per-platform keys.
 */
package com.fenrilin.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.fenrilin.utils.BSUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BSUserInfo {
	private static volatile boolean isInit;
	private Set<UserInfo> userInfoSet = new HashSet<UserInfo>();

	private BSUserInfo() {
	}

	public static BSUserInfo getInstance(Context ctx) {
		if (!isInit) {
			synchronized (BSTokenInfo.class) {
				if (!isInit) {
					isInit = false;
					Set<UserInfo> temp = new HashSet<UserInfo>();
					// Every stored value is treated as a string and parsed by the UserInfo
					// constructor, and the filled set replaces the instance's set as a whole.
					Map<String, String> map = (Map<String, String>) BSUtils.getUserInfoSharedPreference(ctx).getAll();
					for (String v : map.values()) {
						temp.add(new UserInfo(v));
					}
					BSUserInfoGenerator.instance.userInfoSet = temp;
				}
			}
		}
		return BSUserInfoGenerator.instance;

	}

	/**
	 * Holder class: the JVM creates the single instance when this class is first used in
	 * getInstance.
	 */
	private static final class BSUserInfoGenerator {
		private static BSUserInfo instance = new BSUserInfo();
	}

	/**
	 * Returns a new set of the records whose platform is the same enum constant, or an empty set
	 * when none match; the context is not used.
	 */
	public Set<UserInfo> getUserInfoByPlatform(Context ctx, PlatformType platform) {
		Set<UserInfo> result = new HashSet<UserInfo>();
		for (UserInfo u : userInfoSet) {
			if (u.getPlatform() == platform) {
				result.add(u);
			}
		}

		return result;
	}

	public void saveUserInfo(Context ctx, UserInfo userInfo) {
		if (userInfo != null) {
			userInfoSet.add(userInfo);
			// The key joins platform id and user id, so platform id P with user 42 gives "P42".
			// commit writes synchronously before returning.
			BSUtils.getUserInfoSharedPreference(ctx).edit()
					.putString(userInfo.getPlatform().getPlatformId() + userInfo.getUserID(), userInfo.getJsonString())
					.commit();
		}

	}

	public void removeTokenInfo(Context ctx, TokenInfo tokenInfo) {
		if (tokenInfo != null) {
			userInfoSet.remove(tokenInfo);
			BSUtils.getUserInfoSharedPreference(ctx).edit()
					.remove(tokenInfo.getPlatform().getPlatformId() + tokenInfo.getUserID()).commit();
		}
	}

	/**
	 * Both arguments must be non-empty. The TokenInfo built here carries only the user id and the
	 * platform looked up by id, which is all the other overload needs to form the key.
	 */
	public void removeTokenInfo(Context ctx, String platformId, String userID) {
		if (!TextUtils.isEmpty(platformId) && !TextUtils.isEmpty(userID)) {
			TokenInfo tf = new TokenInfo(null, null, null, userID, PlatformType.getPlatfromById(platformId));
			removeTokenInfo(ctx, tf);
		}

	}

	/**
	 * Returns the live set itself, so a caller's changes alter this instance's state.
	 */
	public Set<UserInfo> getAllTokenInfo(Context ctx) {

		return userInfoSet;
	}

	/**
	 * Returns null for platforms without a case here, or when no name is stored under the key.
	 */
	public String getBindUserName(Context ctx, PlatformType platformType) {
		SharedPreferences sp = BSUtils.getSharedPreference(ctx);
		String name = null;
		switch (platformType) {
			case SINAMINIBLOG:
				name = sp.getString("sina_user_name", null);
				break;
			case SOHUMINIBLOG:
				name = sp.getString("sohu_user_name", null);
				break;
			case QQMB:
				name = sp.getString("qqmb_user_name", null);
				break;
			case KAIXIN:
				name = sp.getString("kaixin_user_name", null);
				break;
			case RENREN:
				name = sp.getString("renren_user_name", null);
				break;
			default:
				break;
		}
		return name;
	}
}
