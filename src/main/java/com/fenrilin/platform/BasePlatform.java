/*
 * Shared base for the share platforms, holding the state each one works from: a weakly held
 * Context, the item to share, the app key and secret, the user's OAuth token fields and a
 * ShareResult. Subclasses supply share, validation, getUrl and getPlatformType, and the remaining
 * Platform methods here default to no-ops or null. The app key must be set before token info
 * arrives, because setTokenInfo checks tokens against it.
 */
package com.fenrilin.platform;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.fenrilin.core.BSShareItem;
import com.fenrilin.core.BSTokenInfo;
import com.fenrilin.core.ShareResult;
import com.fenrilin.core.TokenInfo;
import com.fenrilin.core.UserInfo;

import java.lang.ref.WeakReference;

abstract class BasePlatform implements Platform {
	
	private static final long serialVersionUID = -246888048428597763L;
	
	/**
	 * Held weakly so a platform object does not keep its Context alive; getContext returns null
	 * once the Context has been collected.
	 */
	protected WeakReference<Context> ctx;
	
	protected BSShareItem shareItem;
	
	/** application key */
	protected String appKey;
	
	/** application key secret */
	protected String appSecret;
	
	protected Dialog dialog;
	
	/**
	 * Starts as unsuccessful with a null payload; subclasses mark it successful after a share.
	 */
	protected ShareResult sr;
	
	protected String userID;
	
	protected String accessToken;
	
	protected String accessTokenSecret;
	
	protected String expiredTime;
	
	public BasePlatform(Context context) {
		ctx = new WeakReference<Context>(context); 
		sr = new ShareResult(false, null);
	}

	@Override
	public void setTokenInfo(TokenInfo tokenInfo) {
		// Token fields are adopted only when the token's app key is non-empty and equals the
		// current appKey. For example, a token for key "a" arriving while appKey is "b" clears all
		// four fields. tokenInfo itself is dereferenced, so it must not be null.
		if (TextUtils.isEmpty(tokenInfo.getAppKey()) || !TextUtils.equals(tokenInfo.getAppKey(), appKey)) {
			userID = null;
			accessToken = null;
			accessTokenSecret = null;
			expiredTime = null;
		} else {
			userID = tokenInfo.getUserID();
			accessToken = tokenInfo.getToken();
			accessTokenSecret = tokenInfo.getTokenSecret();
			expiredTime = tokenInfo.getExpiredTime();
		}		
	}

	@Override
	public void setupAppkeyAndSecret(String appkey, String appkeySecret) {
		appKey = appkey;
		appSecret = appkeySecret;
	}

	@Override
	public void setShareItem(BSShareItem shareItem) {
		this.shareItem = shareItem;
	}
	
	@Override
	public BSShareItem getShareItem(){
		return this.shareItem;
	}

	@Override
	public UserInfo retrieveUserInfo(Context context, TokenInfo tokenInfo) {
		return null;
	}
	
	@Override
	public String getCallbackUrl() {
		
		return "http://localhost/share";
	}

	@Override
	public TokenInfo retrieveTokenInfo(Context context, Uri uri) {
		return null;
	}
	
	
	protected Context getContext() {
		return ctx.get();
	}
	
	@Override
	public String getUserName(Context context) {
		return null;
	}
	
	@Override
	public void setAccessTokenAndSecret(Context context) {
		
	}

	@Override
	public void setAccessTokenAndSecret(String accessToken, String accessTokenSecret, String expiredTIme) {
		this.accessToken = accessToken;
		this.accessTokenSecret = accessTokenSecret;
		this.expiredTime = expiredTIme;
		
		// A new TokenInfo is saved only when none is stored for this access token, so repeated
		// calls with the same token add no duplicates. An existing entry keeps its old secret and
		// expiry.
		BSTokenInfo ti = BSTokenInfo.getInstance(getContext());
		TokenInfo token;
		token = ti.getTokenInfoByToken(getContext(), accessToken);
		if (null == token) {
			token = new TokenInfo(appKey, accessToken, accessTokenSecret, expiredTIme, getPlatformType());
			BSTokenInfo.getInstance(getContext()).saveTokenInfo(getContext(), token);
		}
	}
}
