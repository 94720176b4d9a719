/*
 * Gathers the fixed strings and values used across the share code: key names, action names,
 * default callback addresses, per-platform OAuth storage keys and two pairs of dialog dimensions.
 */
package com.fenrilin.core;

public class Constants {

	/**
	 * PLATFORMS and PLATFORM both carry a bs_ prefix, and their values differ only by the final s,
	 * so use care when picking one.
	 */
	public static final String PLATFORMS = "bs_platforms";
	public static final String APP_KEY = "appkey";
	public static final String APPKEY_SECRET = "appkeySecret";
	public static final String REQUEST_TOKEN = "requestToken";

	public static final String HANDLER = "handler";
	public static final String URL = "url";
	public static final String SHARE_ITEM = "shareItem";
	public static final String PLATFORM = "bs_platform";
	/**
	 * Same value as the callback Config.init() sets. The two match only as long as both are edited
	 * together.
	 */
	public static final String DEFAULT_SINA_CALLBACK = "http://www.bshare.cn";
	public static final String CALLBACK_ROOT = "http://localhost/share";

	/**
	 * These two match the defaults Config.init() assigns. Changing them here does not change
	 * Config.
	 */
	public static final String MORE_ACTION = "bshare.share.more";
	public static final String SHARE_EDITOR_ACTION = "bshare.share.editor";
	public static final String AUTHORIZATION_ACTION = "bshare.authorization.action";
	public static final String BROWSER_ACTION = "bshare.browser.action";
	public static final String KEY_EXTRAS_SHARE_ITEM = "extras_share_item";
	public static final String KEY_EXTRAS_BSHARE_HANDLER = "extras_bshare_handler";

	/**
	 * Integer.MIN_VALUE written as text, that is "-2147483648".
	 */
	public static final String DEFAULT_USERID = String.valueOf(Integer.MIN_VALUE);

	// Sina OAuth
	public static final String SINA_APP_KEY = "sina_app_key";
	/**
	 * Each platform group below follows one pattern: a lowercase platform prefix plus app_key,
	 * app_secret, access_token, access_token_secret, user_id, user_name and json. Only Sina adds
	 * expired_in.
	 */
	public static final String SINA_APP_SECRET = "sina_app_secret";
	public static final String SINA_ACCESS_TOKEN = "sina_access_token";
	public static final String SINA_ACCESS_TOKEN_SECRET = "sina_access_token_secret";
	public static final String SINA_USER_ID = "sina_user_id";
	public static final String SINA_USER_NAME = "sina_user_name";
	public static final String SINA_EXPIRED_IN = "sina_expired_in";
	public static final String SINA_JSON = "sina_json";

	// Sohu OAuth
	public static final String SOHU_APP_KEY = "sohu_app_key";
	public static final String SOHU_APP_SECRET = "sohu_app_secret";
	public static final String SOHU_ACCESS_TOKEN = "sohu_access_token";
	public static final String SOHU_ACCESS_TOKEN_SECRET = "sohu_access_token_secret";
	public static final String SOHU_USER_ID = "sohu_user_id";
	public static final String SOHU_USER_NAME = "sohu_user_name";
	public static final String SOHU_JSON = "sohu_json";

	// QQMB OAuth
	public static final String QQMB_APP_KEY = "qqmb_app_key";
	public static final String QQMB_APP_SECRET = "qqmb_app_secret";
	public static final String QQMB_ACCESS_TOKEN = "qqmb_access_token";
	public static final String QQMB_ACCESS_TOKEN_SECRET = "qqmb_access_token_secret";
	public static final String QQMB_USER_ID = "qqmb_user_id";
	public static final String QQMB_USER_NAME = "qqmb_user_name";
	public static final String QQMB_JSON = "qqmb_json";

	// KAIXIN OAuth
	public static final String KAIXIN_APP_KEY = "kaixin_app_key";
	public static final String KAIXIN_APP_SECRET = "kaixin_app_secret";
	public static final String KAIXIN_ACCESS_TOKEN = "kaixin_access_token";
	public static final String KAIXIN_ACCESS_TOKEN_SECRET = "kaixin_access_token_secret";
	public static final String KAIXIN_USER_ID = "kaixin_user_id";
	public static final String KAIXIN_USER_NAME = "kaixin_user_name";
	public static final String KAIXIN_JSON = "kaixin_json";

	// Renren OAuth
	public static final String RENREN_APP_KEY = "renren_app_key";
	public static final String RENREN_APP_SECRET = "renren_app_secret";
	public static final String RENREN_ACCESS_TOKEN = "renren_access_token";
	public static final String RENREN_ACCESS_TOKEN_SECRET = "renren_access_token_secret";
	public static final String RENREN_USER_ID = "renren_user_id";
	public static final String RENREN_USER_NAME = "renren_user_name";
	public static final String RENREN_JSON = "renren_json";

	/**
	 * Each array holds two values. The landscape pair has the larger first value (460 over 260)
	 * and the portrait pair the larger second value (420 over 280), which fits a width-then-height
	 * order.
	 */
	public static final float[] DIMENSIONS_LANDSCAPE = { 460, 260 };
	public static final float[] DIMENSIONS_PORTRAIT = { 280, 420 };
}
