// Stand-in for com.kaixin.connect.Util of the Kaixin001 SDK, as bundled by the share library under
// com.fenrilin.api.kaixin.connect. OAuth 1.0a signing and the URL and reply helpers are done for
// real with the JDK. openUrl would send the request to api.kaixin001.com, a sign-in service this
// build cannot reach: it throws an IOException, so the library reports a verify error or a failed
// share.
package com.fenrilin.api.kaixin.connect;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {

    /**
     * Adds the OAuth 1.0a parameters and their HMAC-SHA1 signature to params; the key is
     * "consumerSecret&tokenSecret" (an empty token secret before there is a token).
     */
    public static Bundle generateURLParams(String url, String httpMethod, Bundle params, String consumerKey,
            String consumerSecret, String tokenSecret) throws IOException {
        params.putString("oauth_consumer_key", consumerKey);
        params.putString("oauth_nonce", UUID.randomUUID().toString().replace("-", ""));
        params.putString("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        params.putString("oauth_signature_method", "HMAC-SHA1");
        params.putString("oauth_version", Kaixin.OAUTH_VERSION);

        TreeMap<String, String> sorted = new TreeMap<String, String>();
        for (String key : params.keySet()) {
            sorted.put(percentEncode(key), percentEncode(params.getString(key)));
        }
        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            if (normalized.length() > 0) {
                normalized.append('&');
            }
            normalized.append(e.getKey()).append('=').append(e.getValue());
        }
        String base = httpMethod.toUpperCase() + "&" + percentEncode(url) + "&" + percentEncode(normalized.toString());
        String key = percentEncode(consumerSecret) + "&" + percentEncode(tokenSecret == null ? "" : tokenSecret);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            params.putString("oauth_signature",
                    Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("UTF-8"))));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        return params;
    }

    public static String openUrl(Context context, String url, String method, Bundle params, Map<String, Object> datas)
            throws IOException {
        throw new IOException("Kaixin001 cannot be reached: " + url);
    }

    /**
     * Reads a reply of the form "oauth_token=...&oauth_token_secret=...".
     */
    public static Bundle decodeUrl(String s) {
        Bundle params = new Bundle();
        if (s == null) {
            return params;
        }
        try {
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.putString(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return params;
    }

    /**
     * The error of a JSON reply that carries "error_code" (and "error"), or null.
     */
    public static KaixinError parseRequestError(String response) {
        try {
            JSONObject json = new JSONObject(response);
            if (json.has("error_code") || json.has("error")) {
                return new KaixinError(json.optInt("error_code"), json.optString("error"), response);
            }
        } catch (JSONException e) {
            return new KaixinError(0, e.getMessage(), response);
        }
        return null;
    }

    private static String percentEncode(String s) throws UnsupportedEncodingException {
        return URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
