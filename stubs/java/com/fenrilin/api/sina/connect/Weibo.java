// Stand-in for com.weibo.net.Weibo of the Sina Weibo SDK (OAuth 1), as bundled by the share library
// under com.fenrilin.api.sina.connect. The real class signs and sends calls to Sina Weibo, a sign-in
// service this build cannot reach: getting a request token and every API call fail with a
// WeiboException, so the library reports a verify error or a failed share.
package com.fenrilin.api.sina.connect;

import android.content.Context;

public class Weibo {

    public static String SERVER = "http://api.t.sina.com.cn/";

    public static String URL_AUTHENTICATION = "http://api.t.sina.com.cn/oauth/authenticate";

    private static Weibo instance;

    private Token accessToken;

    private Weibo() {
    }

    public static synchronized Weibo getInstance() {
        if (instance == null) {
            instance = new Weibo();
        }
        return instance;
    }

    /** The consumer key and secret would sign the calls; no call is made here. */
    public void setupConsumerConfig(String consumerKey, String consumerSecret) {
    }

    public void setAccessToken(AccessToken token) {
        accessToken = token;
    }

    public Token getAccessToken() {
        return accessToken;
    }

    public RequestToken getRequestToken(Context context, String key, String secret, String callbackUrl)
            throws WeiboException {
        throw new WeiboException("Sina Weibo cannot be reached: no request token");
    }

    public String request(Context context, String url, WeiboParameters params, String httpMethod, Token token)
            throws WeiboException {
        throw new WeiboException("Sina Weibo cannot be reached: " + url);
    }

    public String request(Context context, String url, WeiboParameters params, String httpMethod, Token token,
            byte[] img) throws WeiboException {
        throw new WeiboException("Sina Weibo cannot be reached: " + url);
    }
}
