/*
 * Posts a status to Renren through an OAuth flow whose token comes back in the redirect URL.
 * getUrl builds the authorize URL, and validation opens an AuthorizeDialog when the session is not
 * valid. retrieveTokenInfo then reads the token from the redirect URI, stores it and reports
 * verify success, and retrieveUserInfo fetches and saves the user's id and name. share pushes the
 * current token into the API object, posts shareItem and reports start and completion through
 * BShareMessageDispatcher. The methods share the renrenApi instance, which is created on first
 * need and rebuilt by getUrl and the Context-based token restore.
 */
package com.fenrilin.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.fenrilin.ShareStatistic;
import com.fenrilin.api.renren.connect.AccessTokenManager;
import com.fenrilin.api.renren.connect.Renren;
import com.fenrilin.api.renren.connect.Util;
import com.fenrilin.api.renren.connect.user.UsersGetInfoHelper;
import com.fenrilin.api.renren.connect.user.UsersGetInfoRequestParam;
import com.fenrilin.api.renren.connect.user.UsersGetInfoResponseBean;
import com.fenrilin.component.AuthorizeDialog;
import com.fenrilin.core.BSShareItem;
import com.fenrilin.core.BSTokenInfo;
import com.fenrilin.core.BSUserInfo;
import com.fenrilin.core.BShareMessageDispatcher;
import com.fenrilin.core.Config;
import com.fenrilin.core.PlatformType;
import com.fenrilin.core.ShareResult;
import com.fenrilin.core.TokenInfo;
import com.fenrilin.core.UserInfo;
import com.fenrilin.utils.BSUtils;

import org.json.JSONObject;

public class RenRen extends BasePlatform {

	private static final long serialVersionUID = 778332408758505647L;
	public static final String SUCCESS_URI = "bsharesdk://success";
	public static final String CANCEL_URI = "bsharesdk://cancel";
	public static final String AUTHORIZE_URL = "https://graph.renren.com/oauth/authorize";
	public static final String DEFAULT_REDIRECT_URI = "http://graph.renren.com/oauth/login_success.html";

	private static final String DEFAULT_APPKEY = "YOUR_RENREN_APP_KEY";
	private static final String DEFAULT_APPSECRET = "YOUR_RENREN_APP_SECRET";

	/**
	 * Built only by createRenren from the appKey current at that moment, so a later key change
	 * takes effect only once a method rebuilds it.
	 */
	private Renren renrenApi;
	/**
	 * One result object reused by every successful parse in share; listeners that keep a reference
	 * will see it change on the next share.
	 */
	private ShareResult sr;

	{
		sr = new ShareResult();
		sr.setSuccess(false);
	}

	private AccessTokenManager manager;

	/**
	 * Defaults apply unless Config holds non-empty values; setupAppkeyAndSecret can still replace
	 * both afterwards.
	 */
	public RenRen(Context context) {
		super(context);
		manager = new AccessTokenManager(context);
		appKey = DEFAULT_APPKEY;
		appSecret = DEFAULT_APPSECRET;
		if (!TextUtils.isEmpty(Config.configObject().getRenrenAppkey())) {
			appKey = Config.configObject().getRenrenAppkey();
		}
		if (!TextUtils.isEmpty(Config.configObject().getRenrenAppSecret())) {
			appSecret = Config.configObject().getRenrenAppSecret();
		}
		accessToken = Config.configObject().getRenrenAccessToken();
		accessTokenSecret = Config.configObject().getRenrenAccessToken();
	}

	@Override
	public void setupAppkeyAndSecret(String appkey, String appkeySecret) {
		this.appKey = appkey;
		this.appSecret = appkeySecret;
	}

	@Override
	public void share() {
		// Start is dispatched before the null check, so listeners get a start followed by a failed
		// completion even when there is no item.
		BShareMessageDispatcher.onShareStart(PlatformType.RENREN, shareItem);
		if (shareItem == null) {
			Log.e("bshare", "invalid params");
			BShareMessageDispatcher.onShareComplete(PlatformType.RENREN, new ShareResult(false, null));
			return;
		}
		try {
			if (renrenApi == null) {
				renrenApi = createRenren();
			}
			// The token is reapplied on every share so a token restored or obtained since the API
			// object was built is used.
			renrenApi.updateAccessToken(accessToken);
			String status = renrenApi.updateStatus(shareItem);
			JSONObject obj = new JSONObject(status);
			// Success requires a JSON "result" field equal to 1. Any other reply still dispatches
			// onShareComplete with the shared result, marked failed.
			sr.setSuccess(false);
			sr.setResult(status);
			// For example, a reply of {"result":1} marks success, while a reply without "result",
			// such as an error object, is still passed on as the result text but flagged as
			// failed.
			if (obj.has("result")) {
				int result = obj.getInt("result");
				if (result == 1) {
					sr.setSuccess(true);
				}
			}
			BShareMessageDispatcher.onShareComplete(PlatformType.RENREN, sr);
			// Statistics are sent only for successful shares and only when enabled; the user id
			// comes from the field or the saved preference.
			if (sr.isSuccess() && (Config.configObject().isNeedStatistics())) {
				ShareStatistic.postShareStatistic(PlatformType.RENREN, shareItem, getUserID(getContext()));
			}
		} catch (Exception e) {
			Log.e("bshare", "exception", e);
			BShareMessageDispatcher.onShareComplete(PlatformType.RENREN, new ShareResult(false, null));
		}
	}

	/**
	 * 验证会话是否有效，无效时按需弹出授权对话框
	 * 
	 * @return boolean 会话是否有效
	 * **/
	@Override
	public boolean validation(boolean necessary) {
		// With necessary set and no valid session, the dialog is shown and false is returned at
		// once; the outcome arrives later through retrieveTokenInfo.
		boolean isValid = false;
		try {
			if (renrenApi == null) {
				renrenApi = createRenren();
			}
			if (!renrenApi.isSessionKeyValid()) {
				if (necessary) {
					dialog = new AuthorizeDialog(getContext(), this);
					dialog.show();
				} else {
					BShareMessageDispatcher.onVerifyError(PlatformType.RENREN);
				}
			} else {
				isValid = true;
			}
		} catch (Exception e) {
			Log.e("bshare", "renren", e);
			BShareMessageDispatcher.onVerifyError(PlatformType.RENREN);
		}
		return isValid;

	}

	@Override
	public TokenInfo retrieveTokenInfo(Context context, Uri uri) {

		try {
			// Reads access_token and expires_in from the bundle Util.parseUrl builds from the
			// redirect URI.
			Bundle values = Util.parseUrl(uri.toString());
			String access = values.getString("access_token");
			String expireTime = values.getString("expires_in");
			if (renrenApi == null) {
				renrenApi = createRenren();
			}

			// A redirect without a token falls through to the verify error and a null return.
			if (access != null) {
				Log.d("Renren-SDK", "Success obtain access_token");
				try {
					manager.updateAccessToken(access);
					// Also saves the token under renren_access_token; the empty secret is ignored
					// by this class's overload.
					setAccessTokenAndSecret(access, "", null);
					TokenInfo ti = new TokenInfo(appKey, access, null, expireTime, PlatformType.RENREN);
					BSTokenInfo.getInstance(context).saveTokenInfo(context, ti);
					BShareMessageDispatcher.onVerifySuccess(PlatformType.RENREN, ti);
					// Only this path returns a token; any failure while saving skips it and ends
					// in onVerifyError.
					return ti;
				} catch (Exception e2) {
					Log.e("bshare", "renren", e2);
				}
			}

		} catch (Exception e) {
			Log.e("bshare", "access token", e);
		}
		BShareMessageDispatcher.onVerifyError(PlatformType.RENREN);
		return null;
	}

	@Override
	public UserInfo retrieveUserInfo(Context context, TokenInfo tokenInfo) {
		UserInfo userInfo = null;
		try {
			// Uses renrenApi as retrieveTokenInfo left it, so it should run after a token has been
			// obtained.
			com.fenrilin.api.renren.connect.user.UsersGetInfoHelper usersGetInfoHelper = new com.fenrilin.api.renren.connect.user.UsersGetInfoHelper(
					renrenApi);
			UsersGetInfoResponseBean userInfoResponse = usersGetInfoHelper
					.getUsersInfo(new UsersGetInfoRequestParam(null));

			// Only the first returned user is used; an empty or null list gives a null result
			// without any error dispatch.
			if (userInfoResponse.getUsersInfo() != null && !userInfoResponse.getUsersInfo().isEmpty()) {
				userInfo = new com.fenrilin.core.UserInfo();
				com.fenrilin.api.renren.connect.user.UserInfo user = userInfoResponse
						.getUsersInfo().get(0);
				userInfo.setNickname(user.getName());
				userInfo.setUserId(user.getUid() + "");
				userInfo.setPlatform(PlatformType.RENREN);
				BSUserInfo.getInstance(context).saveUserInfo(context, userInfo);
				// Replaces the stored token with a copy that also carries the user id.
				BSTokenInfo.getInstance(context).updateTokenInfo(
						context,
						tokenInfo,
						new TokenInfo(tokenInfo.getAppKey(), tokenInfo.getToken(), tokenInfo.getTokenSecret(),
								tokenInfo.getExpiredTime(), userInfo.getUserID(), PlatformType.RENREN));
				// These preferences back getUserName and getUserID.
				BSUtils.getSharedPreference(context).edit().putString("renren_user_id", userInfo.getUserID()).commit();
				BSUtils.getSharedPreference(context).edit().putString("renren_user_name", userInfo.getNickname())
						.commit();

			}
		} catch (Exception e) {
			userInfo = null;
			Log.e("bshare", "renren", e);
		} catch (Throwable e) {
			userInfo = null;
			Log.e("bshare", "renren", e);
		}
		return userInfo;
	}

	@Override
	public void setShareItem(BSShareItem shareItem) {
		this.shareItem = shareItem;

	}

	/**
	 * Always builds a new instance and stores it in the field as well as returning it.
	 */
	private synchronized Renren createRenren() {
		renrenApi = new Renren(appKey, getContext());
		return renrenApi;
	}

	@Override
	public String getUrl() {
		String url = null;
		try {
			// Rebuilt here so the authorize request and the later token steps use the current
			// appKey.
			renrenApi = createRenren();
			Bundle params = new Bundle();
			params.putString("client_id", appKey);
			params.putString("redirect_uri", DEFAULT_REDIRECT_URI);
			// response_type=token asks for the token in the redirect URL, which retrieveTokenInfo
			// parses; the three scopes are joined with spaces.
			params.putString("response_type", "token");
			params.putString("display", "touch");
			String[] perms = { "read_user_feed", "publish_feed", "status_update" };
			String permsStr = TextUtils.join(" ", perms);
			params.putString("scope", permsStr);
			String rrParams = Util.encodeUrl(params);
			url = AUTHORIZE_URL + "?" + rrParams;
		} catch (Exception e) {
			Log.e("bshare", "renren", e);
			BShareMessageDispatcher.onVerifyError(PlatformType.RENREN);
		}
		return url;
	}

	@Override
	public PlatformType getPlatformType() {
		return PlatformType.RENREN;
	}

	@Override
	public void setAccessTokenAndSecret(Context context) {

		// Restores the token saved by the String overload; with nothing saved, a null token is
		// pushed into a fresh API object.
		SharedPreferences sp = BSUtils.getSharedPreference(context);
		renrenApi = createRenren();
		accessToken = sp.getString("renren_access_token", null);
		renrenApi.updateAccessToken(accessToken);
		Log.d("bShare", "accessToken restored");
		System.out.println(renrenApi.isSessionKeyValid());

	}

	@Override
	public void setAccessTokenAndSecret(String accessToken, String accessTokenSecret, String expiredTime) {
		this.accessToken = accessToken;
		// An empty token clears the field but leaves any saved token in preferences.
		if (!TextUtils.isEmpty(accessToken)) {
			SharedPreferences sp = BSUtils.getSharedPreference(getContext());
			sp.edit().putString("renren_access_token", accessToken).commit();
		}

	}

	@Override
	public String getCallbackUrl() {
		// Matches the redirect_uri sent in getUrl.
		return DEFAULT_REDIRECT_URI;
	}

	@Override
	public String getUserName(Context context) {
		return BSUtils.getSharedPreference(context).getString("renren_user_name", null);
	}

	private String getUserID(Context context) {
		// The inherited userID field wins; otherwise the value saved by retrieveUserInfo, or null
		// when neither is present.
		if (!TextUtils.isEmpty(userID)) {
			return userID;
		}
		return BSUtils.getSharedPreference(context).getString("renren_user_id", null);
	}

}
