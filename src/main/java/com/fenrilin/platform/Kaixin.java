/*
 * Posts the share item as a Kaixin record through a shared client singleton that is signed with an
 * OAuth access token and secret. validation checks for a stored token. When the token is missing
 * it opens an AuthorizeDialog or reports a verify error. getUrl obtains a request token and builds
 * the authorize address, and retrieveTokenInfo exchanges the callback's verifier for an access
 * token. retrieveTokenInfo depends on the request token that getUrl obtained on the same
 * singleton, so getUrl must run first. Each method copies this instance's key and secret into the
 * client's static consumer fields before using the client. Tokens and user details are cached in
 * shared preferences between sessions.
 */
package com.fenrilin.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.fenrilin.ShareStatistic;
import com.fenrilin.api.kaixin.connect.KaixinError;
import com.fenrilin.api.kaixin.connect.Util;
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

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Kaixin extends BasePlatform {
	
	private static final long serialVersionUID = 990363330192664981L;

	/**
	 * Used only when Config supplies no non-empty Kaixin key; the secret below follows the same
	 * rule.
	 */
	private static final String DEFAULT_APPKEY = "YOUR_KAIXIN_APPKEY";
	
	private static final String DEFAULT_APPSECRET = "YOUR_KAIXIN_APPSECRET";
	
	/**
	 * kaixin API for post a record
	 */
	private static final String RESTAPI_INTERFACE_POSTRECORD = "/records/add.json";
	
	/**
	 * Set from getInstance again in each method before use.
	 */
	private com.fenrilin.api.kaixin.connect.Kaixin kaixin;
    
    /**
     * Hides BasePlatform.sr, so the success recorded in share lands in this field.
     */
    private ShareResult sr = new ShareResult(false, null);

	public Kaixin(Context context) {
		super(context);
		
		appKey = DEFAULT_APPKEY;
		appSecret = DEFAULT_APPSECRET;
		if (!TextUtils.isEmpty(Config.configObject().getKaixinAppkey())) {
			appKey = Config.configObject().getKaixinAppkey();
		}
		
		if (!TextUtils.isEmpty(Config.configObject().getKaixinAppSecret())) {
			appSecret = Config.configObject().getKaixinAppSecret();
		}
		
		// Taken from Config as-is; if either value is empty, validation fails until authorization
		// stores a token.
		accessToken = Config.configObject().getKaixinAccessToken();
		accessTokenSecret = Config.configObject().getKaixinAccessSecret();
	}
	
	@Override
	public void setupAppkeyAndSecret(String appkey, String appkeySecret) {
		appKey = appkey;
		appSecret = appkeySecret;
	}
	
	@Override
	public void share() {
		BShareMessageDispatcher.onShareStart(PlatformType.KAIXIN, shareItem);
		if (shareItem == null) {
			Log.e("bshare", "invalid params");
			BShareMessageDispatcher.onShareComplete(PlatformType.KAIXIN, new ShareResult(false, null));
		} else {
			try {
				String content = shareItem.getContent();
        		// When tracking is off, url equals the plain URL, so the replace below leaves the
        		// content unchanged. When the content is empty, the post becomes the title, a
        		// space and url.
        		String url = Config.configObject().isShouldTrackBackClick() ? shareItem.getTrackUrl(PlatformType.KAIXIN.getPlatformId()) : shareItem.getUrl();
        		if(TextUtils.isEmpty(content)){
        			content = shareItem.getTitle() + " " + url;
        		}else if(!TextUtils.isEmpty(shareItem.getUrl())){
        			content = content.replace(shareItem.getUrl(), url);
        		}
				
				kaixin = com.fenrilin.api.kaixin.connect.Kaixin.getInstance();
				// These statics are shared by every caller of the client, so they are set from
				// this instance just before each use.
				com.fenrilin.api.kaixin.connect.Kaixin.CONSUMER_KEY = appKey;
				com.fenrilin.api.kaixin.connect.Kaixin.CONSUMER_SECRET = appSecret;
				kaixin.setAccessToken(accessToken);
				kaixin.setAccessTokenSecret(accessTokenSecret);
				
				Bundle params = new Bundle();
				params.putString("content", content);
				Map<String, Object> photoes = new HashMap<String, Object>();
				// The image bytes go under "filename" only when the item has an image; otherwise
				// the map is sent empty.
				if (shareItem.getImg() != null) {
					photoes.put("filename", new ByteArrayInputStream(shareItem.getImg()));
				}
				
				String result = kaixin.uploadContent(getContext(), RESTAPI_INTERFACE_POSTRECORD, params, photoes);
				// There are four outcomes: a null response fails with a null payload; a parsed
				// Kaixin error fails with that error; a positive record id succeeds and may post
				// statistics; any other reply fails and carries the raw response.
				if (null == result) {
					BShareMessageDispatcher.onShareComplete(PlatformType.KAIXIN, new ShareResult(false, null));
				} else {
					KaixinError ke = Util.parseRequestError(result);
			    	if(ke != null) {
			    		BShareMessageDispatcher.onShareComplete(PlatformType.KAIXIN, new ShareResult(false, ke));
			    	} else {
			    		long rid = getRecordID(result);
			    		sr.setSuccess(true);
			    		sr.setResult(result);
			    		if(rid > 0){
			    			BShareMessageDispatcher.onShareComplete(PlatformType.KAIXIN, new ShareResult(true, result));
			    			if (Config.configObject().isNeedStatistics()) {
				    			ShareStatistic.postShareStatistic(PlatformType.KAIXIN, shareItem, getUserID(getContext()));
			    			}
			    		}else{
							BShareMessageDispatcher.onShareComplete(PlatformType.KAIXIN, new ShareResult(false, result));
			    		}
			    	}
					
				}
			} catch (Exception e) {
				// Any exception is caught here, including a JSONException from getRecordID on a
				// reply that is not JSON, and is reported as a failed share.
				Log.e("bshare", "exception", e);
				BShareMessageDispatcher.onShareComplete(PlatformType.KAIXIN, new ShareResult(false, null));
			}
		}
		
	}

	@Override
	public boolean validation(boolean allowAutoVerify) {
		// Both the token and its secret are required. When either is missing, the method returns
		// false either way: with auto-verify it sets the keys and shows the authorization dialog,
		// and without it, it reports a verify error.
		if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(accessTokenSecret)) {
			if (allowAutoVerify) {
				com.fenrilin.api.kaixin.connect.Kaixin.CONSUMER_KEY = appKey;
				com.fenrilin.api.kaixin.connect.Kaixin.CONSUMER_SECRET = appSecret;			
				dialog = new AuthorizeDialog(getContext(), this);
				dialog.show();
			} else {
				BShareMessageDispatcher.onVerifyError(PlatformType.KAIXIN);
			}
			
			return false;
		} else {
			return true;
		}
	}

	@Override
	public TokenInfo retrieveTokenInfo(Context context, Uri uri) {
		try {
			com.fenrilin.api.kaixin.connect.Kaixin.CONSUMER_KEY = appKey;
			com.fenrilin.api.kaixin.connect.Kaixin.CONSUMER_SECRET = appSecret;
			kaixin = com.fenrilin.api.kaixin.connect.Kaixin.getInstance();
			// The exchange uses the request token and secret the singleton holds from getUrl,
			// together with the oauth_verifier query parameter of the callback uri.
			if (kaixin.getAccessToken(context, kaixin.getRequestToken(), kaixin.getRequestTokenSecret(), uri.getQueryParameter("oauth_verifier"))) {
				// This class's override stores the pair in preferences rather than running the
				// base lookup, so the TokenInfo is saved explicitly on the next lines, with a null
				// expiry.
				setAccessTokenAndSecret(kaixin.getAccessToken(), kaixin.getAccessTokenSecret(), null);
				TokenInfo ret = new TokenInfo(appKey, kaixin.getAccessToken(), kaixin.getAccessTokenSecret(), null, PlatformType.KAIXIN);
				BSTokenInfo.getInstance(context).saveTokenInfo(context, ret);
				BShareMessageDispatcher.onVerifySuccess(PlatformType.KAIXIN, ret);
				return ret;
			}
		} catch (IOException e) {
			Log.e("bshare", "access token", e);
		}
		
		// Reached when the exchange returns false or throws IOException; in both cases null is
		// returned after the error event.
		BShareMessageDispatcher.onVerifyError(PlatformType.KAIXIN);
		return null;
	}

	@Override
	public UserInfo retrieveUserInfo(Context context,  TokenInfo tokenInfo) {
		UserInfo ret = null;
		try {
			com.fenrilin.api.kaixin.connect.Kaixin.CONSUMER_KEY = appKey;
			com.fenrilin.api.kaixin.connect.Kaixin.CONSUMER_SECRET = appSecret;
			kaixin = com.fenrilin.api.kaixin.connect.Kaixin.getInstance();
			// Fetches the current user's profile with a GET request and reads "name" and "uid". If
			// either key is missing, getString throws after ret has been created, so a partly
			// filled UserInfo is returned. A failure before that point returns null.
			String result = kaixin.request(context, "/users/me.json", null, "GET");
			JSONObject json = new JSONObject(result);
			
			ret = new UserInfo();
			ret.setNickname(json.getString("name"));
			ret.setPlatform(PlatformType.KAIXIN);
			ret.setUserId(json.getString("uid"));
			BSUserInfo.getInstance(context).saveUserInfo(context, ret);
			// Replaces the stored token with a copy that also carries the fetched user id;
			// tokenInfo must not be null here.
			BSTokenInfo.getInstance(context).updateTokenInfo(context, tokenInfo, new TokenInfo(tokenInfo.getAppKey(), tokenInfo.getToken(), tokenInfo.getTokenSecret(), tokenInfo.getExpiredTime(), ret.getUserID(), PlatformType.KAIXIN));
			SharedPreferences sp = BSUtils.getSharedPreference(context);			
			// These cached values back getUserName and the fallback in getUserID.
			sp.edit().putString("kaixin_user_id", ret.getUserID()).putString("kaixin_user_name", ret.getNickname()).commit();
		} catch (JSONException e) {
			Log.e("bshare", "json exception", e);
		} catch (Exception e) {
			Log.e("bshare", "exception", e);
		}
		
		return ret;
	}
	
	@Override
	public void setShareItem(BSShareItem shareItem) {
		this.shareItem = shareItem;
	}

	private long getRecordID(String result) throws JSONException{
		JSONObject json = new JSONObject(result);
		// optLong gives 0 when "rid" is missing or not a number, which share() treats as failure.
		return json.optLong("rid");
	}
	
	@Override
	public String getUrl() {
		String url = null;
		com.fenrilin.api.kaixin.connect.Kaixin.CONSUMER_KEY = appKey;
		com.fenrilin.api.kaixin.connect.Kaixin.CONSUMER_SECRET = appSecret;
		kaixin = com.fenrilin.api.kaixin.connect.Kaixin.getInstance();
		// Permissions requested together with the request token.
		String scope[] = {"basic",
	            "create_records",
	            "user_records",
	            "user_rgroup",
	            "create_repaste",
	            "user_repaste",
	            "friends_repaste",
	            "create_album",
	            "user_photo",
	            "upload_photo",
	            "send_message",
	            "user_messagebox"};
		try{
			// If the request token cannot be obtained, the method reports a failed share; an
			// IOException reports a verify error instead. In both cases it returns null.
			if (kaixin.getRequestToken(getContext(), getCallbackUrl(), scope)) {
				Uri uri = Uri.parse("https://api.kaixin001.com/oauth/authorize?oauth_token="+kaixin.getRequestToken()+"&oauth_client=1");
				url = uri.toString();
			} else {
				BShareMessageDispatcher.onShareComplete(PlatformType.KAIXIN, new ShareResult(false, null));
			}
		}catch (IOException e) {
			Log.e("bshare", "IOException", e);
			BShareMessageDispatcher.onVerifyError(PlatformType.KAIXIN);
		}
		
		return url;
	}
	
	@Override
	public PlatformType getPlatformType() {
		return PlatformType.KAIXIN;
	}
	
	@Override
	public void setAccessTokenAndSecret(Context context) {
		// Each value is null if it was never saved.
		SharedPreferences sp = BSUtils.getSharedPreference(context);
		accessToken = sp.getString("kaixin_access_token", null);
		accessTokenSecret = sp.getString("kaixin_access_token_secret", null);
	}
	
	@Override
	public void setAccessTokenAndSecret(String accessToken, String accessTokenSecret, String expiredTIme) {
		this.accessToken = accessToken;
		this.accessTokenSecret = accessTokenSecret;

		// The fields are always overwritten, but the pair is persisted only when both are
		// non-empty. The expiry argument is ignored.
		if (!TextUtils.isEmpty(this.accessToken) && !TextUtils.isEmpty(this.accessTokenSecret)) {
			SharedPreferences sp = BSUtils.getSharedPreference(getContext());
			sp.edit().putString("kaixin_access_token", accessToken)
			.putString("kaixin_access_token_secret", accessTokenSecret).commit();
		}
	}
	
	@Override
	public String getUserName(Context context) {
		return BSUtils.getSharedPreference(context).getString("kaixin_user_name", null);
	}
	
	private String getUserID(Context context) {
		// Prefers the in-memory userID set by setTokenInfo and falls back to the cached
		// preference, which may be null.
		return !TextUtils.isEmpty(userID) ? userID : BSUtils.getSharedPreference(context).getString("kaixin_user_id", null);
	}
}
