// Stand-in for com.tencent.weibo.beans.OAuth of the Tencent Weibo SDK, as bundled by the share
// library under com.fenrilin.api.tencent.beans: the OAuth 1.0a state of one sign-in (consumer,
// token, secret, verifier) and the status of the last token call (0 ok, 1 request token failed,
// 2 access token failed).
package com.fenrilin.api.tencent.beans;

public class OAuth {

    private String oauth_consumer_key;

    private String oauth_consumer_secret;

    private String oauth_callback;

    private String oauth_token;

    private String oauth_token_secret;

    private String oauth_verifier;

    private int status;

    private String msg;

    public OAuth(String consumerKey, String consumerSecret, String callbackUrl) {
        this.oauth_consumer_key = consumerKey;
        this.oauth_consumer_secret = consumerSecret;
        this.oauth_callback = callbackUrl;
    }

    public String getOauth_token() {
        return oauth_token;
    }

    public void setOauth_token(String oauth_token) {
        this.oauth_token = oauth_token;
    }

    public String getOauth_token_secret() {
        return oauth_token_secret;
    }

    public void setOauth_token_secret(String oauth_token_secret) {
        this.oauth_token_secret = oauth_token_secret;
    }

    public void setOauth_verifier(String oauth_verifier) {
        this.oauth_verifier = oauth_verifier;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
