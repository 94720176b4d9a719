// Stand-in for com.tencent.weibo.utils.OAuthClient of the Tencent Weibo SDK, as bundled by the
// share library under com.fenrilin.api.tencent.connect.utils. The real class fetches the OAuth
// request and access tokens from open.t.qq.com; Tencent Weibo is a sign-in service this build
// cannot reach, so both calls come back with the SDK's failure status (1 and 2) and the library
// reports a verify error.
package com.fenrilin.api.tencent.connect.utils;

import android.content.Context;

import com.fenrilin.api.tencent.beans.OAuth;

public class OAuthClient {

    public OAuthClient(Context context) {
    }

    public OAuth requestToken(OAuth oauth) {
        oauth.setStatus(1);
        oauth.setMsg("Tencent Weibo cannot be reached: no request token");
        return oauth;
    }

    public OAuth accessToken(OAuth oauth) {
        oauth.setStatus(2);
        oauth.setMsg("Tencent Weibo cannot be reached: no access token");
        return oauth;
    }
}
