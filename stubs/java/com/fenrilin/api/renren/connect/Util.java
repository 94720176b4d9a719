// Stand-in for com.renren.api.connect.android.Util of the Renren SDK, as bundled by the share
// library under com.fenrilin.api.renren.connect: URL parameter helpers (done by the JDK) and the
// clearing of the WebView cookies.
package com.fenrilin.api.renren.connect;

import android.content.Context;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public final class Util {

    private Util() {
    }

    /**
     * Parameters of the query and of the fragment; the implicit grant puts the token in the
     * fragment, e.g. ...login_success.html#access_token=...&expires_in=...
     */
    public static Bundle parseUrl(String url) {
        Bundle params = new Bundle();
        int fragment = url.indexOf('#');
        if (fragment >= 0) {
            decodeInto(url.substring(fragment + 1), params);
            url = url.substring(0, fragment);
        }
        int query = url.indexOf('?');
        if (query >= 0) {
            decodeInto(url.substring(query + 1), params);
        }
        return params;
    }

    public static String encodeUrl(Bundle params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (String key : params.keySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    public static void clearCookies(Context context) {
        CookieSyncManager.createInstance(context);
        CookieManager.getInstance().removeAllCookie();
    }

    private static void decodeInto(String s, Bundle params) {
        try {
            for (String pair : s.split("&")) {
                if (pair.length() == 0) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.putString(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
