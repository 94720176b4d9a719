package com.fenrilin.platform;

import android.content.Context;
import android.net.Uri;

import com.fenrilin.core.BSShareItem;
import com.fenrilin.core.PlatformType;
import com.fenrilin.core.TokenInfo;
import com.fenrilin.core.UserInfo;

import java.io.Serializable;

/**
 * A share target. Serializable so a platform can be put into the Bundle of an in-process Message.
 */
public interface Platform extends Serializable {

	void setTokenInfo(TokenInfo tokenInfo);

	void setupAppkeyAndSecret(String appkey, String appkeySecret);

	void setShareItem(BSShareItem shareItem);

	BSShareItem getShareItem();

	/**
	 * Fetches the user's name and id after authorization; null on failure.
	 */
	UserInfo retrieveUserInfo(Context context, TokenInfo tokenInfo);

	/**
	 * The authorization page redirects here; the dialog intercepts URLs starting with it.
	 */
	String getCallbackUrl();

	/**
	 * Turns the callback URI into a stored token; null on failure.
	 */
	TokenInfo retrieveTokenInfo(Context context, Uri uri);

	String getUserName(Context context);

	/**
	 * Loads the stored access token and secret from the preferences.
	 */
	void setAccessTokenAndSecret(Context context);

	void setAccessTokenAndSecret(String accessToken, String accessTokenSecret, String expiredTime);

	void share();

	/**
	 * True when the platform can share now. Otherwise it opens the authorization dialog when
	 * allowAutoVerify is true, or reports a verify error.
	 */
	boolean validation(boolean allowAutoVerify);

	/**
	 * The authorization URL, or the share page URL for web platforms. May do network I/O.
	 */
	String getUrl();

	PlatformType getPlatformType();
}
