/*
 * Posts share items to a microblog service over OAuth 1.0 and runs that service's three-legged
 * authorization. Credentials come from Config or SharedPreferences in the constructor.
 * validation() checks that a token pair exists before share() sends a text or picture post and
 * reports the outcome through BShareMessageDispatcher. Authorization must run in order: getUrl()
 * obtains a request token and parks its secret in SECRETS, retrieveTokenInfo() trades it for an
 * access token, and retrieveUserInfo() then fetches and stores the account's id and nickname.
 */
package com.fenrilin.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.fenrilin.ShareStatistic;
import com.fenrilin.api.tencent.beans.OAuth;
import com.fenrilin.api.tencent.connect.api.T_API;
import com.fenrilin.api.tencent.connect.utils.Configuration;
import com.fenrilin.api.tencent.connect.utils.OAuthClient;
import com.fenrilin.api.tencent.connect.utils.Utils;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Tencent extends BasePlatform {
    private static final long serialVersionUID = 416547339849866015L;
    private static final String DEFAULT_APPKEY = "YOUR_TENCENT_APP_KEY";
    private static final String DEFAULT_APPSECRET = "YOUR_TENCENT_APP_SECRET";
    /**
     * Reused across share() calls; only the success flag and raw response are overwritten each
     * time.
     */
    private ShareResult sr = new ShareResult(false,null);
    private OAuth oauth;
    private OAuthClient oauthClient;
    /**
     * Static, so a request-token secret stored by getUrl() on one instance can be picked up by
     * retrieveTokenInfo() on another. Entries are keyed by request token.
     */
    private static final Map<String,String> SECRETS=new HashMap<String,String>();
    public Tencent(Context ctx){
        super(ctx);
        this.appKey=DEFAULT_APPKEY;
        this.appSecret=DEFAULT_APPSECRET;
        // Configured keys replace the defaults only when non-empty, so an empty config value
        // leaves the default in place.
        if(!TextUtils.isEmpty(Config.configObject().getTencentAppkey())) this.appKey=Config.configObject().getTencentAppkey();
        if(!TextUtils.isEmpty(Config.configObject().getTencentAppSecret()))  this.appSecret=Config.configObject().getTencentAppSecret();
        this.accessToken = Config.configObject().getTencentAccessToken();
        this.accessTokenSecret = Config.configObject().getTencentAccessSecret();
        // If either configured value is empty, both are reloaded from preferences, even one that
        // was set. Missing preference keys yield "", which validation() treats as absent.
        if(TextUtils.isEmpty(accessToken)||TextUtils.isEmpty(accessTokenSecret)){
            SharedPreferences sp=BSUtils.getSharedPreference(ctx);
            accessToken = sp.getString("qqmb_access_token", "");
            accessTokenSecret = sp.getString("qqmb_access_token_secret", "");
        }

        WifiManager wifiManager = (WifiManager) ctx.getSystemService(ctx.WIFI_SERVICE);
        WifiInfo wifiInfo=wifiManager.getConnectionInfo(); 
        int ipAddress=wifiInfo.getIpAddress();
        // The stored address is sent as the client IP with every post in updateStatus() and
        // uploadStatus().
        Configuration.wifiIp = Utils.intToIp(ipAddress);
    }
    public  void setupAppkeyAndSecret(String appkey, String appkeySecret){
        this.appKey=appkey;
        this.appSecret=appkeySecret;
    }
    @Override
    public void setAccessTokenAndSecret(String accessToken,String accessTokenSecret,String expiredTime){
        super.setAccessTokenAndSecret(accessToken,accessTokenSecret,expiredTime);
        this.accessToken = accessToken;
        this.accessTokenSecret = accessTokenSecret;
        if(!TextUtils.isEmpty(accessToken)&&!TextUtils.isEmpty(accessTokenSecret)){
            SharedPreferences sp=BSUtils.getSharedPreference(getContext());
            sp.edit().putString("qqmb_access_token",accessToken).commit();
            sp.edit().putString("qqmb_access_token_secret",accessTokenSecret).commit();
        }
    }
    /**
     * Unlike the constructor, missing preference keys give null here; validation() treats null and
     * empty alike.
     */
    public  void setAccessTokenAndSecret(Context ctx){
        SharedPreferences sp=BSUtils.getSharedPreference(ctx);
        accessToken = sp.getString("qqmb_access_token", null);
        accessTokenSecret = sp.getString("qqmb_access_token_secret", null);
    }
    @Override
    public  void share(){
        BShareMessageDispatcher.onShareStart(PlatformType.QQMB,shareItem);
        // The OAuth object is rebuilt from the current fields on every share, so later changes to
        // the token fields take effect without re-authorizing.
        oauth = new OAuth(appKey, appSecret,"http://localhost/share");
        oauth.setOauth_token(accessToken);
        oauth.setOauth_token_secret(accessTokenSecret);
        if(this.shareItem==null){
            Log.e("bshare","invalid params");
            BShareMessageDispatcher.onShareComplete(PlatformType.QQMB,new ShareResult(false,null));
            return ;
        }
        try{
            String rsp;
            // An item with no image goes to the text-only endpoint; any image switches to the
            // picture upload.
            if(shareItem.getImg()==null)
                rsp = updateStatus(this.shareItem);
            else
                rsp = uploadStatus(this.shareItem);
           
            JSONObject jo = new JSONObject(rsp);
            // Success requires an errcode field equal to 0. A response without errcode counts as
            // failure, and text that is not JSON throws into the catch below.
            if(jo.has("errcode")&&jo.getInt("errcode")==0){
                sr.setSuccess(true);  
            }else{
                sr.setSuccess(false);  
            }
            sr.setResult(rsp);
            BShareMessageDispatcher.onShareComplete(getPlatformType(),sr);
            // Statistics are posted only after a successful share, and only after listeners have
            // already been told the result.
            if(sr.isSuccess()&&Config.configObject().isNeedStatistics())ShareStatistic.postShareStatistic(PlatformType.QQMB,shareItem,getUserID(getContext()));
        }catch(Exception e){
            Log.e("bshare","exception",e);
            BShareMessageDispatcher.onShareComplete(getPlatformType(),new ShareResult(false,null));
        }
    }
    private String updateStatus(BSShareItem shareItem) throws Exception {
        T_API tapi=new T_API(getContext());
        String content = shareItem.getContent();
        String shareUrl;
        // With click tracking on, the item's own URL is swapped for the tracking URL in the posted
        // text.
        if(Config.configObject().isShouldTrackBackClick()){
            shareUrl = shareItem.getTrackUrl(PlatformType.QQMB.getPlatformId());
        }else{
            shareUrl = shareItem.getUrl();
        }
        if(TextUtils.isEmpty(content)){
            // Empty content becomes title, a space and the share URL. For example, title "News"
            // with URL U gives "News U". Non-empty content "see U" becomes "see T" when T is the
            // tracking URL.
            content = shareItem.getTitle()+" "+shareUrl;
        }else if(!TextUtils.isEmpty(shareItem.getUrl())){
            // An item without a URL keeps its text as it is.
            content = content.replace(shareItem.getUrl(),shareUrl);
        }
        return tapi.add(oauth,"json",content,Configuration.wifiIp, "","");
    }
    private String uploadStatus(BSShareItem shareItem) throws Exception {
        T_API tapi=new T_API(getContext());
        String content = shareItem.getContent();
        String shareUrl;
        if(Config.configObject().isShouldTrackBackClick()){
            shareUrl = shareItem.getTrackUrl(PlatformType.QQMB.getPlatformId());
        }else{
            shareUrl = shareItem.getUrl();
        }
        // Builds the text exactly as updateStatus() does; the only difference is the image sent to
        // add_pic.
        if(TextUtils.isEmpty(content)){
            content = shareItem.getTitle()+" "+shareUrl;
        }else if(!TextUtils.isEmpty(shareItem.getUrl())){
            content = content.replace(shareItem.getUrl(),shareUrl);
        }
        return tapi.add_pic(oauth,"json",content,Configuration.wifiIp,shareItem.getImg());
    }
    @Override
    public boolean validation(boolean showDialog){
        // Missing either half of the token pair fails validation. showDialog chooses between
        // starting interactive authorization and only notifying listeners.
        if(TextUtils.isEmpty(this.accessToken)||TextUtils.isEmpty(this.accessTokenSecret)){
            if(showDialog){
                dialog = Config.configObject().getDialogBuilder().buildAuthorizationDialog(getContext(),this,true);
                dialog.show();
            }else{
                BShareMessageDispatcher.onVerifyError(getPlatformType());
            }
            return false;
        }
        return true;
    }
    @Override
    public TokenInfo retrieveTokenInfo(Context ctx,Uri uri){
        TokenInfo tokenInfo=null;
        try {
            Log.d("bshare", "uri=" + uri.toString());
            // The callback URI must carry both oauth_token and oauth_verifier from the
            // authorization page.
            String oauthVerifier=uri.getQueryParameter("oauth_verifier");
            String oauthToken = uri.getQueryParameter("oauth_token"); 
            oauthClient = createOauthClient();
            oauth.setOauth_token(oauthToken);
            // The secret is removed as it is read, so each request token can be exchanged once. A
            // token getUrl() never stored yields a null secret.
            oauth.setOauth_token_secret(SECRETS.remove(oauthToken));
            oauth.setOauth_verifier(oauthVerifier);
            oauth = oauthClient.accessToken(oauth);
        }catch (Exception e) {
            Log.e("bshare","qqmb",e);
            BShareMessageDispatcher.onVerifyError(PlatformType.QQMB);
            return tokenInfo;
        }
        // Status 2 means the exchange failed and no token is saved; any other status is treated as
        // success.
        if (oauth.getStatus()==2){
            Log.e("bshare",oauth.getMsg());
            Log.e("bshare","get access token failed");
            BShareMessageDispatcher.onVerifyError(PlatformType.QQMB);
        }else{
            tokenInfo=new TokenInfo(appKey,oauth.getOauth_token(),oauth.getOauth_token_secret(),null,getPlatformType());
            BSTokenInfo.getInstance(ctx).saveTokenInfo(ctx,tokenInfo);
            // Also writes the new pair to preferences through the overridden setter, so later
            // instances load it.
            setAccessTokenAndSecret(oauth.getOauth_token(),oauth.getOauth_token_secret(),null);
        }
        return tokenInfo;
    }
    @Override
    public UserInfo retrieveUserInfo(Context ctx,TokenInfo tokenInfo){
        // Ignores the tokens inside tokenInfo and signs with this instance's accessToken and
        // accessTokenSecret. It therefore relies on retrieveTokenInfo() or stored credentials
        // having set them.
        oauth = new OAuth(appKey, appSecret,"http://localhost/share");
        oauth.setOauth_token(accessToken);
        oauth.setOauth_token_secret(accessTokenSecret);
        T_API tapi=new T_API(ctx);
        UserInfo userInfo = null;
        try{
            String rsp = tapi.getUser(oauth,"json");
            JSONObject jo = new JSONObject(rsp);
            // A non-zero errcode returns null without touching stored data; a missing errcode or
            // data field throws and also returns null.
            if(jo.getInt("errcode")!=0){
            }else{
                JSONObject json = jo.getJSONObject("data");
                userInfo = new UserInfo();
                userInfo.setNickname(json.getString("nick"));
                userInfo.setPlatform(getPlatformType());
                userInfo.setUserId(json.getString("openid"));
                BSUserInfo.getInstance(ctx).saveUserInfo(ctx,userInfo);
                // The saved token entry is replaced with one that also carries the fetched user
                // id.
                BSTokenInfo.getInstance(ctx).updateTokenInfo(ctx,tokenInfo,new TokenInfo(tokenInfo.getAppKey(),tokenInfo.getToken(),tokenInfo.getTokenSecret(),null,userInfo.getUserID(),getPlatformType()));
                SharedPreferences sp=BSUtils.getSharedPreference(ctx);
                sp.edit().putString("qqmb_user_id",userInfo.getUserID()).putString("qqmb_user_name",userInfo.getNickname()).commit();
            }
        }catch(Exception e){
            Log.e("Tencent","Exception",e);
            userInfo = null;
        }
        return userInfo;
    }
    @Override
    public void setShareItem(BSShareItem shareItem){
        this.shareItem=shareItem;
    }
    /**
     * Lazily creates both the OAuth object and the client, so an existing OAuth, with any tokens
     * it holds, is reused rather than reset.
     */
    private OAuthClient createOauthClient(){
        if(this.oauth==null){
            this.oauth =  new OAuth(this.appKey,this.appSecret,"http://localhost/share");
        }
        if(this.oauthClient==null){
            this.oauthClient = new OAuthClient(getContext());
        }
        return this.oauthClient;
    }
    @Override
    public String getUrl(){
        String str = null;
        try {
            this.oauthClient = createOauthClient();
            // requestToken returns the OAuth object that later calls use, replacing the one passed
            // in.
            this.oauth = this.oauthClient.requestToken(this.oauth);
            // Status 1 marks a failed request; null is then returned and listeners get a verify
            // error.
            if(oauth.getStatus()==1){
                BShareMessageDispatcher.onVerifyError(getPlatformType());
            }else{
                String oauth_token= oauth.getOauth_token();
                // The secret is kept until retrieveTokenInfo() consumes it with the matching
                // callback token.
                SECRETS.put(oauth_token,this.oauth.getOauth_token_secret());
                str="https://open.t.qq.com/cgi-bin/authorize?oauth_token="+oauth_token;
            }
        } catch (Exception e) {
            // On any exception the entry for the current token, if any, is dropped so a failed
            // attempt leaves nothing behind.
            SECRETS.remove(this.oauth.getOauth_token());
            BShareMessageDispatcher.onVerifyError(getPlatformType());
        }
        return str;
    }
    public PlatformType getPlatformType(){
        return PlatformType.QQMB;
    }
    @Override
    public String getUserName(Context ctx){
        return BSUtils.getSharedPreference(ctx).getString("qqmb_user_name", null);
    }
    private String getUserID(Context ctx){
        // Prefers the inherited userID field and falls back to the id saved by retrieveUserInfo(),
        // giving null if neither exists.
        return TextUtils.isEmpty(userID)?BSUtils.getSharedPreference(ctx).getString("qqmb_user_id", null):userID;
    }
}
