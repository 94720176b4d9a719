// Stand-in for com.weibo.net.Token of the Sina Weibo SDK (OAuth 2), as bundled by the share library
// under com.fenrilin.api.sina.oauth2: the access token that API calls carry.
package com.fenrilin.api.sina.oauth2;

public class Token {

    private String token;

    public Token(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
