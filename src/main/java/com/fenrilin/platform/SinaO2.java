/*
 * Shares to Sina Weibo and runs its OAuth 2 authorization code flow, keeping the access token in
 * the inherited fields and in the shared preferences. Authorization begins with validation, which
 * opens the dialog when no token is held; getUrl gives the authorization page, and on the redirect
 * the caller runs retrieveTokenInfo, which swaps the code for a token and records the uid, then
 * retrieveUserInfo, which needs that uid. share posts the status with the held token and reports
 * start and completion through BShareMessageDispatcher.
 */
package com.fenrilin.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.fenrilin.ShareStatistic;
import com.fenrilin.api.sina.oauth2.Token;
import com.fenrilin.api.sina.oauth2.Weibo;
import com.fenrilin.api.sina.oauth2.WeiboException;
import com.fenrilin.api.sina.oauth2.WeiboParameters;
import com.fenrilin.core.BSTokenInfo;
import com.fenrilin.core.BSUserInfo;
import com.fenrilin.core.BShareMessageDispatcher;
import com.fenrilin.core.Config;
import com.fenrilin.core.PlatformType;
import com.fenrilin.core.ShareResult;
import com.fenrilin.core.TokenInfo;
import com.fenrilin.core.UserInfo;
import com.fenrilin.utils.BSUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sina Weibo over OAuth 2 (authorization code flow). Only the access token is needed; the secret
 * stays empty.
 */
public class SinaO2 extends BasePlatform {

	private static final long serialVersionUID = -3470190372467725064L;

	/**
	 * Used only when Config returns an empty key or secret for Sina.
	 */
	private static final String DEFAULT_APPKEY = "YOUR_SINA_APP_KEY";
	private static final String DEFAULT_APPSECRET = "YOUR_SINA_APP_SECRET";

	public SinaO2(Context context) {
		super(context);

		appKey = DEFAULT_APPKEY;
		appSecret = DEFAULT_APPSECRET;
		if (!TextUtils.isEmpty(Config.configObject().getSinaAppkey())) {
			appKey = Config.configObject().getSinaAppkey();
		}
		if (!TextUtils.isEmpty(Config.configObject().getSinaAppSecret())) {
			appSecret = Config.configObject().getSinaAppSecret();
		}
		// The token starts from Config, not from the preferences; within this class a token saved
		// by an earlier authorization is loaded only by setAccessTokenAndSecret(Context).
		accessToken = Config.configObject().getSinaAccessToken();
		accessTokenSecret = Config.configObject().getSinaAccessSecret();
	}

	@Override
	public void share() {
		// The start event goes out before the null check, so a null item still gets a start
		// followed by a failed completion.
		BShareMessageDispatcher.onShareStart(PlatformType.SINAMINIBLOG, shareItem);
		if (shareItem == null) {
			Log.e("bshare", "invalid params");
			BShareMessageDispatcher.onShareComplete(PlatformType.SINAMINIBLOG, new ShareResult(false, null));
			return;
		}
		try {
			String content = shareItem.getContent();
			String url = Config.configObject().isShouldTrackBackClick() ? shareItem.getTrackUrl(PlatformType.SINAMINIBLOG.getPlatformId()) : shareItem.getUrl();
			// The tracking URL only replaces a plain URL that is really in the content.
			if (TextUtils.isEmpty(content)) {
				// With empty content, title "News" and url "U", the status becomes "News U".
				content = shareItem.getTitle() + " " + url;
			} else if (!TextUtils.isEmpty(shareItem.getUrl())) {
				// With content "see P", P being the plain URL and tracking on, the status becomes
				// "see T" with T the track URL; content without P is left unchanged.
				content = content.replace(shareItem.getUrl(), url);
			}

			Weibo weibo = Weibo.getInstance();
			weibo.setAccessToken(new Token(accessToken));
			WeiboParameters params = new WeiboParameters();
			params.add("status", content);
			String result;
			// Without an image the text-only update endpoint is used; with one, the image goes
			// along to the upload endpoint.
			if (shareItem.getImg() == null) {
				result = weibo.request(getContext(), Weibo.SERVER + "statuses/update.json", params, "POST");
			} else {
				result = weibo.request(getContext(), Weibo.SERVER + "statuses/upload.json", params, "POST", shareItem.getImg());
			}
			// A reply without an error code is the new status.
			JSONObject json = new JSONObject(result);
			// sr is the inherited result object, reused across shares; a reply that is not JSON
			// throws here and ends in the failed completion of the catch.
			sr.setSuccess(!json.has("error_code"));
			sr.setResult(result);
			BShareMessageDispatcher.onShareComplete(PlatformType.SINAMINIBLOG, sr);
			if (sr.isSuccess() && Config.configObject().isNeedStatistics()) {
				ShareStatistic.postShareStatistic(PlatformType.SINAMINIBLOG, shareItem, getUserID(getContext()));
			}
		} catch (Exception e) {
			Log.e("bshare", "exception", e);
			BShareMessageDispatcher.onShareComplete(PlatformType.SINAMINIBLOG, new ShareResult(false, null));
		}
	}

	@Override
	public boolean validation(boolean allowAutoVerify) {
		// Only the token is checked; expiredTime is not compared against anything here.
		if (TextUtils.isEmpty(accessToken)) {
			if (allowAutoVerify) {
				// Either way nothing is shared now; the outcome of the dialog arrives through the
				// dispatcher's verify callbacks.
				dialog = Config.configObject().getDialogBuilder().buildAuthorizationDialog(getContext(), this, true);
				dialog.show();
			} else {
				BShareMessageDispatcher.onVerifyError(PlatformType.SINAMINIBLOG);
			}
			return false;
		}
		return true;
	}

	@Override
	public String getUrl() {
		// response_type=code makes the redirect carry a code query parameter, which
		// retrieveTokenInfo reads and exchanges with the same redirect_uri.
		return Weibo.URL_OAUTH2_AUTHORIZE + "?client_id=" + BSUtils.encodeUrl(appKey) + "&redirect_uri="
				+ BSUtils.encodeUrl(getCallbackUrl()) + "&response_type=code&display=mobile";
	}

	@Override
	public String getCallbackUrl() {
		return Config.configObject().getSinaCallbackUrl();
	}

	/**
	 * Exchanges the authorization code of the redirect for an access token.
	 */
	@Override
	public TokenInfo retrieveTokenInfo(Context context, Uri uri) {
		String code = uri.getQueryParameter("code");
		if (!TextUtils.isEmpty(code)) {
			try {
				WeiboParameters params = new WeiboParameters();
				params.add("client_id", appKey);
				params.add("client_secret", appSecret);
				params.add("grant_type", "authorization_code");
				params.add("code", code);
				params.add("redirect_uri", getCallbackUrl());
				String result = Weibo.getInstance().request(context, Weibo.URL_OAUTH2_ACCESS_TOKEN, params, "POST");
				JSONObject json = new JSONObject(result);
				// getString throws when the reply has no access_token, so that case falls through
				// to onVerifyError; optString gives an empty string for a missing expires_in or
				// uid.
				String token = json.getString("access_token");
				String expiresIn = json.optString("expires_in");
				// retrieveUserInfo sends this userID as uid, so it must run after this method on
				// the same instance.
				userID = json.optString("uid");
				BSUtils.getSharedPreference(context).edit().putString("sina_user_id", userID).commit();
				TokenInfo ti = new TokenInfo(appKey, token, "", expiresIn, PlatformType.SINAMINIBLOG);
				BSTokenInfo.getInstance(context).saveTokenInfo(context, ti);
				// Stores the token in the preferences with an empty secret and the expires_in
				// value.
				setAccessTokenAndSecret(token, "", expiresIn);
				BShareMessageDispatcher.onVerifySuccess(PlatformType.SINAMINIBLOG, ti);
				return ti;
			} catch (WeiboException e) {
				Log.e("bshare", "sinaminiblog", e);
			} catch (JSONException e) {
				Log.e("bshare", "sinaminiblog", e);
			}
		}
		// No code (the user denied access) or the exchange failed.
		BShareMessageDispatcher.onVerifyError(PlatformType.SINAMINIBLOG);
		return null;
	}

	@Override
	public UserInfo retrieveUserInfo(Context context, TokenInfo tokenInfo) {
		UserInfo ret = null;
		try {
			Weibo weibo = Weibo.getInstance();
			weibo.setAccessToken(new Token(tokenInfo.getToken()));
			WeiboParameters params = new WeiboParameters();
			params.add("uid", userID);
			JSONObject json = new JSONObject(weibo.request(context, Weibo.SERVER + "users/show.json", params, "GET"));
			ret = new UserInfo();
			ret.setNickname(json.getString("screen_name"));
			ret.setUserId(json.getString("idstr"));
			ret.setPlatform(PlatformType.SINAMINIBLOG);
			BSUserInfo.getInstance(context).saveUserInfo(context, ret);
			// The saved token is replaced by one that also carries the user id from the reply.
			BSTokenInfo.getInstance(context).updateTokenInfo(context, tokenInfo, new TokenInfo(tokenInfo.getAppKey(), tokenInfo.getToken(), tokenInfo.getTokenSecret(), tokenInfo.getExpiredTime(), ret.getUserID(), PlatformType.SINAMINIBLOG));
			BSUtils.getSharedPreference(context).edit().putString("sina_user_id", ret.getUserID()).putString("sina_user_name", ret.getNickname()).commit();
		} catch (Exception e) {
			Log.e("bshare", "sinaminiblog", e);
			// On failure the token saved by retrieveTokenInfo stays; only the user details are
			// missing.
			ret = null;
		}
		return ret;
	}

	@Override
	public PlatformType getPlatformType() {
		return PlatformType.SINAMINIBLOG;
	}

	@Override
	public void setAccessTokenAndSecret(Context context) {
		SharedPreferences sp = BSUtils.getSharedPreference(context);
		// Reads the keys written by the three-argument overload; each is null if nothing was
		// stored.
		accessToken = sp.getString("sina_access_token", null);
		accessTokenSecret = sp.getString("sina_access_token_secret", null);
		expiredTime = sp.getString("sina_expired_in", null);
	}

	@Override
	public void setAccessTokenAndSecret(String token, String secret, String expired) {
		super.setAccessTokenAndSecret(token, secret, expired);
		// OAuth 2 has no secret, so only the token must be present to be stored.
		if (!TextUtils.isEmpty(token)) {
			SharedPreferences sp = BSUtils.getSharedPreference(getContext());
			sp.edit().putString("sina_access_token", token).putString("sina_access_token_secret", secret)
					.putString("sina_expired_in", expired).commit();
		}
	}

	private String getUserID(Context context) {
		// Falls back to the id kept in the preferences, which is null before any authorization
		// stored one.
		return !TextUtils.isEmpty(userID) ? userID : BSUtils.getSharedPreference(context).getString("sina_user_id", null);
	}
}
