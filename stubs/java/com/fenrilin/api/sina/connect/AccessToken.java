// Stand-in for com.weibo.net.AccessToken of the Sina Weibo SDK (OAuth 1), as bundled by the share
// library under com.fenrilin.api.sina.connect: the token pair that signs API calls.
package com.fenrilin.api.sina.connect;

public class AccessToken extends Token {

    public AccessToken(String token, String secret) {
        super(token, secret);
    }
}
