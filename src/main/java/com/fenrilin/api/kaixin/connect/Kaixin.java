/*
 * Holds the OAuth 1.0 session for the Kaixin API as a process-wide singleton and drives the token
 * exchange. getRequestToken stores a request token pair; the caller then passes that pair plus a
 * verifier to getAccessToken, which stores the access pair. After that, request and uploadContent
 * sign REST calls with the access pair. Signing and HTTP transport both go through Util.
 * loadStorage, updateStorage and clearStorage keep the access pair in private SharedPreferences,
 * so a session can outlive the process.
 */
package com.fenrilin.api.kaixin.connect;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Kaixin {

    /**
     * Read at each signing call, so both must be assigned before getRequestToken, getAccessToken,
     * request or uploadContent.
     */
    public static String CONSUMER_KEY = "";
    public static String CONSUMER_SECRET = "";
    public static final String OAUTH_VERSION = "1.0";
    private static final String OUATH_TOKEN = "oauth_token";
    private static final String OUATH_TOKEN_SECRET = "oauth_token_secret";
    private static final String OUATH_TOKEN_VERIFIER = "oauth_verifier";
    // storage keys
    private static final String KAIXIN_SDK_STORAGE = "kaixin_sdk_storage";
    private static final String KAIXIN_SDK_STORAGE_ACCESS_TOKEN = "kaixin_sdk_storage_access_token";
    private static final String KAIXIN_SDK_STORAGE_ACCESS_TOKEN_SECTRE = "kaixin_sdk_storage_access_token_secret";

    private static final String KX_REQUEST_TOKEN_URL = "https://api.kaixin001.com/oauth/request_token";
    public static final String KX_AUTHORIZE_URL = "https://api.kaixin001.com/oauth/authorize";
    private static String KX_ACCESS_TOKEN_URL = "https://api.kaixin001.com/oauth/access_token";
    private static String KX_REST_URL = "http://api.kaixin001.com";

    public static final String POST_METHOD = "POST";
    public static final String GET_METHOD = "GET";


    /**
     * Shared by every caller; only getInstance is synchronized, so the token fields have no
     * locking.
     */
    private static Kaixin instance = null;

    /**
     * Temporary pair held between the two token exchanges. The verifier field is only touched by
     * its accessors, because getAccessToken takes the verifier as an argument.
     */
    private String mRequestToken = null;
    private String mRequestTokenSecret = null;
    private String mRequestTokenVerifier = null;
    /**
     * Access pair, set by getAccessToken or loadStorage; isSessionValid requires both to be
     * non-null.
     */
    private String mAccessToken = null;
    private String mAccessTokenSecret = null;

    private Kaixin() {

    }

    /**
     * Synchronized so that two concurrent first callers cannot create two instances.
     */
    public synchronized static Kaixin getInstance() {

        if (instance == null) {

            instance = new Kaixin();

        }

        return instance;
    }

    /**
     * Sends oauth_callback and, when scope is non-empty, the scopes joined by single spaces; for
     * example, {"a","b"} becomes "a b". The request is signed with a null token secret. Returns
     * true only when the form-decoded reply holds both oauth_token and oauth_token_secret.
     */
    public boolean getRequestToken(Context context, String callbackUrl, String[] scope) throws IOException {
        Bundle parameters = new Bundle();
        parameters.putString("oauth_callback", callbackUrl);
        if (scope != null && scope.length > 0) {
            String scopeKey = "scope";
            String scopeValue = TextUtils.join(" ", scope);
            parameters.putString(scopeKey, scopeValue);
        }
        parameters = Util.generateURLParams(KX_REQUEST_TOKEN_URL, GET_METHOD, parameters, CONSUMER_KEY, CONSUMER_SECRET, null);
        String result = Util.openUrl(context, KX_REQUEST_TOKEN_URL, GET_METHOD, parameters, null);

        // This parse is only used for printing: a reply that isn't JSON is printed raw, and the
        // outcome never changes result.
        try {
            JSONObject resJson = new JSONObject(result);
            System.out.println("kaixin response=[" + resJson + "]");
        }
        catch (JSONException e) {
            System.out.println(result);
        }
        if (result == null) {
            return false;
        } else {
            Bundle resultParams = Util.decodeUrl(result);
            String resultToken = (String) resultParams.get(OUATH_TOKEN);
            String resultTokenSecret = (String) resultParams.get(OUATH_TOKEN_SECRET);
            if (resultToken != null && resultTokenSecret != null) {
                setRequestToken(resultToken);
                setRequestTokenSecret(resultTokenSecret);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Signs with the requestTokenSecret argument rather than the stored field, so the caller
     * passes in the pair from getRequestToken and getRequestTokenSecret. On success the access
     * pair is replaced in memory only; call updateStorage to persist it.
     */
    public boolean getAccessToken(Context context, String requestToken, String requestTokenSecret, String tokenVerifier)
            throws IOException {
        Bundle parameters = new Bundle();
        parameters.putString(OUATH_TOKEN, requestToken);
        parameters.putString(OUATH_TOKEN_VERIFIER, tokenVerifier);
        parameters = Util.generateURLParams(KX_ACCESS_TOKEN_URL, GET_METHOD, parameters, CONSUMER_KEY, CONSUMER_SECRET, requestTokenSecret);
        String result = Util.openUrl(context, KX_ACCESS_TOKEN_URL, GET_METHOD, parameters, null);

        if (result == null) {
            return false;
        } else {
            Bundle resultParams = Util.decodeUrl(result);
            String resultToken = (String) resultParams.get(OUATH_TOKEN);
            String resultTokenSecret = (String) resultParams.get(OUATH_TOKEN_SECRET);
            if (resultToken != null && resultTokenSecret != null) {
                setAccessToken(resultToken);
                setAccessTokenSecret(resultTokenSecret);
                return true;
            } else {
                return false;
            }
        }
    }

    public void setRequestToken(String token) {
        mRequestToken = token;
    }

    public String getRequestToken() {
        return mRequestToken;
    }

    public void setRequestTokenSecret(String tokenSecret) {
        mRequestTokenSecret = tokenSecret;
    }

    public String getRequestTokenSecret() {
        return mRequestTokenSecret;
    }

    public void setRequestTokenVerifier(String tokenVerifier) {
        mRequestTokenVerifier = tokenVerifier;
    }

    public String getRequestTokenVerifier() {
        return mRequestTokenVerifier;
    }

    /**
     * Checks only that both values are present; nothing is verified with the server.
     */
    public boolean isSessionValid() {
        return (getAccessToken() != null && mAccessTokenSecret != null);
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessTokenSecret(String tokenSecret) {
        mAccessTokenSecret = tokenSecret;
    }

    public String getAccessTokenSecret() {
        return mAccessTokenSecret;
    }

    /**
     * Writes oauth_token and oauth_version into the caller's Bundle when one is given, signs a
     * POST with the access secret, and hands datas to Util.openUrl. With no access token yet,
     * oauth_token is put as null.
     */
    public String uploadContent(Context context, String restInterface, Bundle parameters, Map<String, Object> datas)
            throws FileNotFoundException, MalformedURLException, IOException {

        if (parameters == null) {
            parameters = new Bundle();
        }
        parameters.putString(OUATH_TOKEN, getAccessToken());
        parameters.putString("oauth_version", OAUTH_VERSION);
        parameters = Util.generateURLParams(KX_REST_URL + restInterface, POST_METHOD, parameters, CONSUMER_KEY, CONSUMER_SECRET,
                mAccessTokenSecret);
        return Util.openUrl(context, KX_REST_URL + restInterface, POST_METHOD, parameters, datas);
    }

    /**
     * Signs like uploadContent but with no data map. The same httpMethod string goes to both
     * signing and sending, so the two stay consistent.
     */
    public String request(Context context, String restInterface, Bundle parameters, String httpMethod)
            throws FileNotFoundException, MalformedURLException, IOException {
        if (parameters == null) {
            parameters = new Bundle();
        }
        parameters.putString(OUATH_TOKEN, getAccessToken());
        parameters.putString("oauth_version", OAUTH_VERSION);
        parameters = Util.generateURLParams(KX_REST_URL + restInterface, httpMethod, parameters, CONSUMER_KEY, CONSUMER_SECRET,
                mAccessTokenSecret);
        return Util.openUrl(context, KX_REST_URL + restInterface, httpMethod, parameters, null);

    }

    /**
     * Loads only when both stored values exist; otherwise the in-memory fields are left untouched
     * and false is returned.
     */
    public boolean loadStorage(Context context) {
        SharedPreferences sdkStrorage = context.getSharedPreferences(KAIXIN_SDK_STORAGE, Context.MODE_PRIVATE);
        String accessToken = sdkStrorage.getString(KAIXIN_SDK_STORAGE_ACCESS_TOKEN, null);
        if (accessToken == null) {
            return false;
        }
        String accessTokenSecret = sdkStrorage.getString(KAIXIN_SDK_STORAGE_ACCESS_TOKEN_SECTRE, null);
        if (accessTokenSecret == null) {
            return false;
        }
        mAccessToken = accessToken;
        mAccessTokenSecret = accessTokenSecret;
        return true;
    }

    /**
     * If either field is null, clearStorage removes both keys through its own editor, and the
     * empty editor here is then committed as well. Returns whether a pair was written.
     */
    public boolean updateStorage(Context context) {

        SharedPreferences sdkStrorage = context.getSharedPreferences(KAIXIN_SDK_STORAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sdkStrorage.edit();
        boolean isValid = false;
        if (mAccessToken == null || mAccessTokenSecret == null) {
            clearStorage(context);
        } else {
            editor.putString(KAIXIN_SDK_STORAGE_ACCESS_TOKEN, mAccessToken);
            editor.putString(KAIXIN_SDK_STORAGE_ACCESS_TOKEN_SECTRE, mAccessTokenSecret);
            isValid = true;
        }
        editor.commit();
        return isValid;
    }

    /**
     * commit writes synchronously. The in-memory tokens are unchanged, so isSessionValid can still
     * return true afterwards.
     */
    public void clearStorage(Context context) {

        SharedPreferences sdkStrorage = context.getSharedPreferences(KAIXIN_SDK_STORAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sdkStrorage.edit();
        editor.remove(KAIXIN_SDK_STORAGE_ACCESS_TOKEN);
        editor.remove(KAIXIN_SDK_STORAGE_ACCESS_TOKEN_SECTRE);
        editor.commit();

    }

}
