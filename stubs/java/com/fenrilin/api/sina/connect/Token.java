// Stand-in for com.weibo.net.Token of the Sina Weibo SDK (OAuth 1), as bundled by the share library
// under com.fenrilin.api.sina.connect: an OAuth token and its secret.
package com.fenrilin.api.sina.connect;

import android.net.Uri;

public class Token {

    private String token;

    private String secret;

    /**
     * Reads a token reply of the form "oauth_token=...&oauth_token_secret=...".
     */
    public Token(String response) {
        Uri uri = Uri.parse("?" + response);
        token = uri.getQueryParameter("oauth_token");
        secret = uri.getQueryParameter("oauth_token_secret");
    }

    public Token(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }

    public String getToken() {
        return token;
    }
}
