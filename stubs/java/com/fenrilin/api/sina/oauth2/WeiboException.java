// Stand-in for com.weibo.net.WeiboException of the Sina Weibo SDK (OAuth 2), as bundled by the
// share library under com.fenrilin.api.sina.oauth2: the error of every call to Sina Weibo.
package com.fenrilin.api.sina.oauth2;

public class WeiboException extends Exception {

    private static final long serialVersionUID = 1L;

    public WeiboException(String message) {
        super(message);
    }
}
