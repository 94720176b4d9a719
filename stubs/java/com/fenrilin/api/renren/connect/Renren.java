// Stand-in for com.renren.api.connect.android.Renren of the Renren SDK, as bundled by the share
// library under com.fenrilin.api.renren.connect. The real class calls Renren's REST API with the
// access token it holds; Renren is a sign-in service this build cannot reach, so every API call
// fails with a RenrenError and the library reports a failed share.
package com.fenrilin.api.renren.connect;

import android.content.Context;
import android.text.TextUtils;

import com.fenrilin.api.renren.connect.exception.RenrenError;
import com.fenrilin.core.BSShareItem;

public class Renren {

    private String appKey;

    private String accessToken;

    public Renren(String appKey, Context context) {
        this.appKey = appKey;
    }

    public void updateAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Like the SDK, a session is usable once an access token is held; the token itself is only
     * checked by the service.
     */
    public boolean isSessionKeyValid() {
        return !TextUtils.isEmpty(accessToken);
    }

    /** REST status.set */
    public String updateStatus(BSShareItem shareItem) {
        throw new RenrenError(RenrenError.ERROR_CODE_UNKNOWN_ERROR, "Renren cannot be reached: status.set", null);
    }
}
