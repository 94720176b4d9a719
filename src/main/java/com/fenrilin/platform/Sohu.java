/*
 * Posts a share item's text as a status to a microblog through OAuth 1.0a, and runs the two-step
 * authorization that gets the access token and secret it needs. getUrl() fetches a request token
 * and keeps its secret in the static SECRETS map. retrieveTokenInfo() later takes that secret back
 * out by the callback's oauth_token, trades token and verifier for an access pair, and stores it
 * through setAccessTokenAndSecret. share() signs each status request with that stored pair, and
 * validation() reports whether both halves are present.
 */
package com.fenrilin.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.fenrilin.ShareStatistic;
import com.fenrilin.core.BSTokenInfo;
import com.fenrilin.core.BShareMessageDispatcher;
import com.fenrilin.core.Config;
import com.fenrilin.core.PlatformType;
import com.fenrilin.core.ShareResult;
import com.fenrilin.core.TokenInfo;
import com.fenrilin.oauth.signpost.basic.DefaultOAuthConsumer;
import com.fenrilin.oauth.signpost.basic.DefaultOAuthProvider;
import com.fenrilin.oauth.signpost.exception.OAuthException;
import com.fenrilin.utils.BSUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sohu microblog over OAuth 1.0a. Both the access token and its secret are needed; images are not
 * uploaded, only the text is posted.
 */
public class Sohu extends BasePlatform {

	private static final long serialVersionUID = -5126484937013623160L;

	/**
	 * Used only when Config gives no non-empty key or secret of its own.
	 */
	private static final String DEFAULT_APPKEY = "YOUR_SOHU_APP_KEY";
	private static final String DEFAULT_APPSECRET = "YOUR_SOHU_APP_SECRET";

	/**
	 * The first three endpoints go to createProvider() for the token handshake; UPDATE_URL is used
	 * only by share().
	 */
	private static final String REQUEST_TOKEN_URL = "http://api.t.sohu.com/oauth/request_token";
	private static final String ACCESS_TOKEN_URL = "http://api.t.sohu.com/oauth/access_token";
	private static final String AUTHORIZE_URL = "http://api.t.sohu.com/oauth/authorize";
	private static final String UPDATE_URL = "http://api.t.sohu.com/statuses/update.json";

	/**
	 * Request-token secrets keyed by request token, from getUrl() until the callback reaches
	 * retrieveTokenInfo(), which may run on another instance.
	 */
	private static final Map<String, String> SECRETS = new HashMap<String, String>();

	/**
	 * Config values replace the defaults only when they are non-empty, while the token pair is
	 * copied from Config as-is and may be null, in which case validation() treats the platform as
	 * not yet authorized.
	 */
	public Sohu(Context context) {
		super(context);
		appKey = DEFAULT_APPKEY;
		appSecret = DEFAULT_APPSECRET;
		if (!TextUtils.isEmpty(Config.configObject().getSohuAppkey())) {
			appKey = Config.configObject().getSohuAppkey();
		}
		if (!TextUtils.isEmpty(Config.configObject().getSohuAppSecret())) {
			appSecret = Config.configObject().getSohuAppSecret();
		}
		accessToken = Config.configObject().getSohuAccessToken();
		accessTokenSecret = Config.configObject().getSohuAccessSecret();
	}

	@Override
	public void share() {
		// The start event fires before the null check, so listeners get a start followed by a
		// complete even for a missing item.
		BShareMessageDispatcher.onShareStart(PlatformType.SOHUMINIBLOG, shareItem);
		if (shareItem == null) {
			Log.e("bshare", "invalid params");
			BShareMessageDispatcher.onShareComplete(PlatformType.SOHUMINIBLOG, new ShareResult(false, null));
			return;
		}
		try {
			String content = shareItem.getContent();
			// With click tracking on, the share item's track URL replaces its plain URL. Empty
			// content becomes "title url". Otherwise each occurrence of the plain URL inside the
			// content is swapped for the chosen one, e.g. "Read U" becomes "Read T" when tracking
			// gives T for U.
			String url = Config.configObject().isShouldTrackBackClick() ? shareItem.getTrackUrl(PlatformType.SOHUMINIBLOG.getPlatformId()) : shareItem.getUrl();
			if (TextUtils.isEmpty(content)) {
				content = shareItem.getTitle() + " " + url;
			} else if (!TextUtils.isEmpty(shareItem.getUrl())) {
				content = content.replace(shareItem.getUrl(), url);
			}

			// The consumer signs with both the app key and secret and the user's access pair; an
			// empty pair yields a request the server can refuse.
			DefaultOAuthConsumer consumer = new DefaultOAuthConsumer(appKey, appSecret);
			consumer.setTokenWithSecret(accessToken, accessTokenSecret);
			// The status goes in the query so that it is covered by the signature.
			HttpURLConnection conn = (HttpURLConnection) new URL(UPDATE_URL + "?status=" + BSUtils.encodeUrl(content)).openConnection();
			// The method is set before sign() because OAuth 1.0a puts the HTTP method and the
			// query string into the signature base string.
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			consumer.sign(conn);
			// getResponseCode() sends the request, so it must follow signing; nothing can change
			// the headers after this call.
			int code = conn.getResponseCode();
			// The error stream can be null, which the loop guard turns into an empty body instead
			// of a NullPointerException.
			InputStream in = code == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; in != null && (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			conn.disconnect();
			// The body is decoded as UTF-8 whatever the response declares.
			String result = out.toString("UTF-8");
			// The new status carries its id.
			sr.setSuccess(code == HttpURLConnection.HTTP_OK && new JSONObject(result).has("id"));
			sr.setResult(result);
			// The raw body is handed over as the result on success and on failure alike.
			BShareMessageDispatcher.onShareComplete(PlatformType.SOHUMINIBLOG, sr);
			if (sr.isSuccess() && Config.configObject().isNeedStatistics()) {
				ShareStatistic.postShareStatistic(PlatformType.SOHUMINIBLOG, shareItem, BSUtils.getSharedPreference(getContext()).getString("sohu_user_id", null));
			}
		} catch (Exception e) {
			// Network, signing and JSON errors all end here with a failure result that carries no
			// body.
			Log.e("bshare", "exception", e);
			BShareMessageDispatcher.onShareComplete(PlatformType.SOHUMINIBLOG, new ShareResult(false, null));
		}
	}

	@Override
	public boolean validation(boolean allowAutoVerify) {
		// Both token and secret must be non-empty. Otherwise the method returns false, after
		// either opening the authorization dialog or reporting a verify error.
		if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(accessTokenSecret)) {
			if (allowAutoVerify) {
				dialog = Config.configObject().getDialogBuilder().buildAuthorizationDialog(getContext(), this, true);
				dialog.show();
			} else {
				BShareMessageDispatcher.onVerifyError(PlatformType.SOHUMINIBLOG);
			}
			return false;
		}
		return true;
	}

	@Override
	public String getUrl() {
		try {
			DefaultOAuthConsumer consumer = new DefaultOAuthConsumer(appKey, appSecret);
			// retrieveRequestToken() returns the authorize URL, and as a side effect leaves the
			// request token and its secret on the consumer, which are read just below.
			String url = createProvider().retrieveRequestToken(consumer, getCallbackUrl());
			// The map is static and may be reached from several instances and threads, so every
			// access locks it.
			synchronized (SECRETS) {
				SECRETS.put(consumer.getToken(), consumer.getTokenSecret());
			}
			return url;
		} catch (OAuthException e) {
			Log.e("bshare", "sohuminiblog", e);
			BShareMessageDispatcher.onVerifyError(PlatformType.SOHUMINIBLOG);
			return null;
		}
	}

	/**
	 * Exchanges the request token and verifier of the callback for an access token.
	 */
	@Override
	public TokenInfo retrieveTokenInfo(Context context, Uri uri) {
		String token = uri.getQueryParameter("oauth_token");
		String secret;
		synchronized (SECRETS) {
			// remove() makes each request token usable once. An unknown or repeated token gives a
			// null secret, and the exchange then fails.
			secret = SECRETS.remove(token);
		}
		try {
			DefaultOAuthConsumer consumer = new DefaultOAuthConsumer(appKey, appSecret);
			consumer.setTokenWithSecret(token, secret);
			// On success the consumer's token and secret are replaced by the access pair, which
			// the next lines read.
			createProvider().retrieveAccessToken(consumer, uri.getQueryParameter("oauth_verifier"));
			// No expiry is passed; this token carries only the key, the token and the secret.
			TokenInfo ti = new TokenInfo(appKey, consumer.getToken(), consumer.getTokenSecret(), null, PlatformType.SOHUMINIBLOG);
			BSTokenInfo.getInstance(context).saveTokenInfo(context, ti);
			// This goes through the three-argument override, so the pair is also written to
			// SharedPreferences.
			setAccessTokenAndSecret(consumer.getToken(), consumer.getTokenSecret(), null);
			BShareMessageDispatcher.onVerifySuccess(PlatformType.SOHUMINIBLOG, ti);
			return ti;
		} catch (OAuthException e) {
			Log.e("bshare", "sohuminiblog", e);
		}
		// Reached only when the exchange threw.
		BShareMessageDispatcher.onVerifyError(PlatformType.SOHUMINIBLOG);
		return null;
	}

	/**
	 * A new provider is made on each call, so the request and access steps share nothing but
	 * SECRETS.
	 */
	private DefaultOAuthProvider createProvider() {
		return new DefaultOAuthProvider(REQUEST_TOKEN_URL, ACCESS_TOKEN_URL, AUTHORIZE_URL);
	}

	@Override
	public PlatformType getPlatformType() {
		return PlatformType.SOHUMINIBLOG;
	}

	@Override
	public void setAccessTokenAndSecret(Context context) {
		// Reads the keys written by the three-argument overload, and gives null when they were
		// never saved.
		SharedPreferences sp = BSUtils.getSharedPreference(context);
		accessToken = sp.getString("sohu_access_token", null);
		accessTokenSecret = sp.getString("sohu_access_token_secret", null);
	}

	@Override
	public void setAccessTokenAndSecret(String token, String secret, String expired) {
		// The fields are set first, but preferences are written only when both values are
		// non-empty, so clearing the fields leaves the stored pair in place.
		super.setAccessTokenAndSecret(token, secret, expired);
		if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(secret)) {
			BSUtils.getSharedPreference(getContext()).edit().putString("sohu_access_token", token)
					.putString("sohu_access_token_secret", secret).commit();
		}
	}
}
