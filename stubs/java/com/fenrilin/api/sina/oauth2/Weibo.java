// Stand-in for com.weibo.net.Weibo of the Sina Weibo SDK (OAuth 2), as bundled by the share library
// under com.fenrilin.api.sina.oauth2. The real class sends calls to Sina Weibo with the access token
// it holds; Sina Weibo is a sign-in service this build cannot reach, so every call fails with a
// WeiboException: exchanging an authorization code for a token fails, and the library reports a
// verify error (or a failed share).
package com.fenrilin.api.sina.oauth2;

import android.content.Context;

public class Weibo {

    public static String SERVER = "https://api.weibo.com/2/";

    public static String URL_OAUTH2_AUTHORIZE = "https://api.weibo.com/oauth2/authorize";

    public static String URL_OAUTH2_ACCESS_TOKEN = "https://api.weibo.com/oauth2/access_token";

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

    public void setAccessToken(Token token) {
        accessToken = token;
    }

    public String request(Context context, String url, WeiboParameters params, String httpMethod)
            throws WeiboException {
        throw new WeiboException("Sina Weibo cannot be reached: " + url);
    }

    public String request(Context context, String url, WeiboParameters params, String httpMethod, byte[] img)
            throws WeiboException {
        throw new WeiboException("Sina Weibo cannot be reached: " + url);
    }
}
