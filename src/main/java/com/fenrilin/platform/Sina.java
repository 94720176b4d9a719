/*
 * Posts to Sina Weibo using an OAuth token-and-secret pair. getUrl obtains a request token and
 * builds the authentication URL, the resulting token and secret are saved by the String overload
 * of setAccessTokenAndSecret, and the Context overload restores them later. share configures the
 * shared Weibo instance with this object's key and token, then calls update or upload depending on
 * whether the item has an image, and reports start and completion through BShareMessageDispatcher.
 */
package com.fenrilin.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.fenrilin.ShareStatistic;
import com.fenrilin.api.sina.connect.AccessToken;
import com.fenrilin.api.sina.connect.RequestToken;
import com.fenrilin.api.sina.connect.Weibo;
import com.fenrilin.api.sina.connect.WeiboException;
import com.fenrilin.api.sina.connect.WeiboParameters;
import com.fenrilin.core.BSShareItem;
import com.fenrilin.core.BShareMessageDispatcher;
import com.fenrilin.core.Config;
import com.fenrilin.core.PlatformType;
import com.fenrilin.core.ShareResult;
import com.fenrilin.utils.BSUtils;

public class Sina extends BasePlatform {

	private static final long serialVersionUID = 6572214242046009631L;

	private static final String DEFAULT_APPKEY = "YOUR_SINA_APP_KEY";
	private static final String DEFAULT_APPSECRET = "YOUR_SINA_APP_SECRET";
	private RequestToken requestToken;
	/**
	 * 微博API；
	 */
	private Weibo mWeibo;

	/**
	 * Reused across shares and set to success whenever a request returns without throwing.
	 */
	private ShareResult sr = new ShareResult(false, null);

	public Sina(Context context) {

		super(context);

		// Defaults apply unless Config holds non-empty values.
		appKey = DEFAULT_APPKEY;
		appSecret = DEFAULT_APPSECRET;

		if (!TextUtils.isEmpty(Config.configObject().getSinaAppkey())) {
			appKey = Config.configObject().getSinaAppkey();
		}
		if (!TextUtils.isEmpty(Config.configObject().getSinaAppSecret())) {
			appSecret = Config.configObject().getSinaAppSecret();
		}

	}

	@Override
	public void setupAppkeyAndSecret(String appkey, String appSecret) {
		this.appKey = appkey;
		this.appSecret = appSecret;
	}

	@Override
	public void setAccessTokenAndSecret(String token, String secret, String expired) {

		// Values are persisted only when both token and secret are non-empty; expired may be saved
		// as null.
		super.setAccessTokenAndSecret(token, secret, expired);

		this.accessToken = token;
		this.accessTokenSecret = secret;
		if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(secret)) {
			SharedPreferences sp = BSUtils.getSharedPreference(getContext());
			sp.edit().putString("sina_access_token", token).commit();
			sp.edit().putString("sina_access_token_secret", secret).commit();
			sp.edit().putString("sina_expired_in", expired).commit();
		}

	}

	@Override
	public void share() {
		BShareMessageDispatcher.onShareStart(PlatformType.SINAMINIBLOG, shareItem);
		if (shareItem == null) {
			Log.e("bshare", "invalid params");
			BShareMessageDispatcher.onShareComplete(PlatformType.SINAMINIBLOG, new ShareResult(false, null));
			return;
		}
		try {
			String content = shareItem.getContent();
			String url = null;
			// The chosen link is either the tracked URL for this platform or the plain item URL.
			if (Config.configObject().isShouldTrackBackClick()) {
				url = shareItem.getTrackUrl(PlatformType.SINAMINIBLOG.getPlatformId());
			} else {
				url = shareItem.getUrl();
			}
			// When tracking is off the link equals the item URL, so the replace changes nothing;
			// when it is on, the plain link in the text becomes the tracked one.
			if (TextUtils.isEmpty(content)) {
				content = shareItem.getTitle() + " " + url;
			} else if (!TextUtils.isEmpty(shareItem.getUrl())) {
				content = content.replace(shareItem.getUrl(), url);
			}

			// Weibo.getInstance is reconfigured on every share so the request carries this
			// object's key, secret and token.
			mWeibo = Weibo.getInstance();
			mWeibo.setupConsumerConfig(appKey, appSecret);
			mWeibo.setAccessToken(new AccessToken(accessToken, accessTokenSecret));
			String shareResult = null;
			// An item with image bytes goes to the upload endpoint, and one without goes to the
			// plain status update.
			if (shareItem.getImg() == null) {
				shareResult = update(content);
			} else {
				shareResult = upload(content, shareItem.getImg());
			}
			// The reply text is not inspected; only a thrown exception marks the share as failed.
			sr.setSuccess(true);
			sr.setResult(shareResult);

			BShareMessageDispatcher.onShareComplete(PlatformType.SINAMINIBLOG, sr);
			if (Config.configObject().isNeedStatistics()) {
				ShareStatistic.postShareStatistic(PlatformType.SINAMINIBLOG, shareItem, getUserID(getContext()));
			}
		} catch (Exception e) {
			Log.e("bshare", "exception", e);
			BShareMessageDispatcher.onShareComplete(PlatformType.SINAMINIBLOG, new ShareResult(false, null));
		}

	}

	@Override
	public boolean validation(boolean necessary) {

		boolean isValid = true;
		// A local check only: both token and secret must be non-empty, and no server call is made.
		if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(accessTokenSecret)) {
			if (necessary) {
				dialog = Config.configObject().getDialogBuilder().buildAuthorizationDialog(getContext(), this, true);
				dialog.show();
			} else {
				BShareMessageDispatcher.onVerifyError(PlatformType.SINAMINIBLOG);
			}
			isValid = false;
		}

		return isValid;

	}

	@Override
	public void setShareItem(BSShareItem shareItem) {
		this.shareItem = shareItem;

	}

	/**
	 * Posts the text to statuses/update.json with the app key as source.
	 */
	private String update(String message) throws WeiboException {
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("source", appKey);
		bundle.add("status", message);
		String url = Weibo.SERVER + "statuses/update.json";
		return mWeibo.request(getContext(), url, bundle, "POST", mWeibo.getAccessToken());
	}

	/**
	 * Same as update, plus the image bytes sent to statuses/upload.json.
	 */
	private String upload(String message, byte[] imgData) throws WeiboException {
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("source", appKey);
		bundle.add("status", message);
		String url = Weibo.SERVER + "statuses/upload.json";
		return mWeibo.request(getContext(), url, bundle, "POST", mWeibo.getAccessToken(), imgData);
	}

	@Override
	public String getUrl() {

		String url = null;
		try {
			mWeibo = Weibo.getInstance();
			mWeibo.setupConsumerConfig(appKey, appSecret);
			// The request token is kept in the field, and its token value is placed in the
			// authentication URL.
			requestToken = mWeibo.getRequestToken(getContext(), appKey, appSecret, "http://localhost/share");
			Uri uri = Uri.parse(Weibo.URL_AUTHENTICATION + "?display=wap2.0&oauth_token=" + requestToken.getToken()
					+ "&from=" + "bshare");
			url = uri.toString();
		} catch (WeiboException e) {
			Log.e("bshare", "sinaminiblog", e);
			BShareMessageDispatcher.onVerifyError(PlatformType.SINAMINIBLOG);
		}
		return url;
	}

	@Override
	public PlatformType getPlatformType() {
		return PlatformType.SINAMINIBLOG;
	}

	@Override
	public void setAccessTokenAndSecret(Context context) {
		// Restores the three values saved by the String overload, each null if never saved.
		SharedPreferences sp = BSUtils.getSharedPreference(context);
		accessToken = sp.getString("sina_access_token", null);
		accessTokenSecret = sp.getString("sina_access_token_secret", null);
		expiredTime = sp.getString("sina_expired_in", null);

	}

	private String getUserID(Context context) {
		// Returns null when no sina_user_id has been stored.
		return BSUtils.getSharedPreference(context).getString("sina_user_id", null);
	}

}
