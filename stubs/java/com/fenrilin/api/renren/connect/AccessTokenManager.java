// Stand-in for com.renren.api.connect.android.AccessTokenManager of the Renren SDK, as bundled by
// the share library under com.fenrilin.api.renren.connect: keeps the Renren access token in the
// app's preferences.
package com.fenrilin.api.renren.connect;

import android.content.Context;
import android.content.SharedPreferences;

public class AccessTokenManager {

    private static final String RENREN_SDK_CONFIG = "renren_sdk_config";

    private static final String RENREN_SDK_CONFIG_PROP_ACCESS_TOKEN = "renren_sdk_config_prop_access_token";

    private Context context;

    public AccessTokenManager(Context context) {
        this.context = context;
    }

    public void updateAccessToken(String accessToken) {
        getPreferences().edit().putString(RENREN_SDK_CONFIG_PROP_ACCESS_TOKEN, accessToken).commit();
    }

    public void clearPersistSession() {
        getPreferences().edit().remove(RENREN_SDK_CONFIG_PROP_ACCESS_TOKEN).commit();
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(RENREN_SDK_CONFIG, Context.MODE_PRIVATE);
    }
}
