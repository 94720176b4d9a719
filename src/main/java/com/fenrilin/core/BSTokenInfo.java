/*
 * Keeps the process's OAuth token records in one shared instance, created lazily through a holder
 * class and backed by a SharedPreferences store from BSUtils. getInstance parses each stored JSON
 * string into a TokenInfo and replaces the in-memory set with the result. Saves, updates and
 * removals then change that set and the matching preference entry, keyed by platform id followed
 * by user id. Lookups filter the set by token, platform, app key or user id. getInstance must run
 * first, because the other methods use the set it assigns.
 */
package com.fenrilin.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.fenrilin.utils.BSUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 帐户信息
 */
public final class BSTokenInfo {

    /**
     * Guards the load in getInstance with double-checked locking; volatile makes the read outside
     * the lock see writes made inside it.
     */
    private volatile static boolean isInit = false;

    /**
     * In-memory copy of the stored tokens; it stays null until getInstance assigns it.
     */
    private Set<TokenInfo> tokenInfoSet;

    private BSTokenInfo() {
    }

    public static BSTokenInfo getInstance(Context context) {
        if (!isInit) {
            synchronized (BSTokenInfo.class) {
                if (!isInit) {
                    isInit = false;
                    Set<TokenInfo> tokenTemp = new HashSet<TokenInfo>();
                    SharedPreferences prefrence = BSUtils.getOauthSharedPreference(context);
                    // getAll is taken to hold only strings, one TokenInfo JSON per key; a
                    // non-string value would throw a ClassCastException in the loop below.
                    @SuppressWarnings("unchecked")
                    Map<String, String> map = (Map<String, String>) prefrence
                            .getAll();
                    Collection<String> values = map.values();
                    for (String td : values) {
                        TokenInfo tInfo = new TokenInfo(td);
                        tokenTemp.add(tInfo);
                    }
                    // The set is replaced wholesale with what the preferences hold, not merged
                    // with the current one.
                    BSNSInfoGenerator.instance.tokenInfoSet = tokenTemp;
                }
            }
        }
        return BSNSInfoGenerator.instance;
    }

    /**
     * Iterates a copy and returns the first record whose token text matches, or null when none
     * does. TextUtils.equals lets a null token match a record whose token is null.
     */
    public TokenInfo getTokenInfoByToken(Context context, String token) {
        Set<TokenInfo> tokenInfoSet = getAllTokenInfo(context);
        TokenInfo tinfo = null;
        for (TokenInfo tInfo : tokenInfoSet) {
            if (TextUtils.equals(tInfo.getToken(), token)) {
                tinfo = tInfo;
                break;
            }
        }
        return tinfo;
    }

    public Set<TokenInfo> getTokenInfoByPlatformAndAppKey(Context context,
            PlatformType platform, String appKey) {
        Set<TokenInfo> set = new HashSet<TokenInfo>();
        // Unlike getTokenInfoByToken, this loops over the live set directly rather than over a
        // copy.
        for (TokenInfo tokenInfo : tokenInfoSet) {
            if (tokenInfo.getPlatform() == platform
                    && TextUtils.equals(tokenInfo.getAppKey(), appKey)) {
                set.add(tokenInfo);
            }
        }
        return set;
    }

    public Set<TokenInfo> getTokenInfoByPlatform(Context context,
            PlatformType platform) {
        Set<TokenInfo> set = new HashSet<TokenInfo>();
        for (TokenInfo tokenInfo : tokenInfoSet) {
            if (tokenInfo.getPlatform() == platform) {
                set.add(tokenInfo);
            }
        }
        return set;
    }

    public void saveTokenInfo(Context ctx, TokenInfo token) {
    	if (token != null) {
            // HashSet.add keeps an existing equal element, so any equal record is removed first to
            // let the new object, with its fresh data, take its place.
            tokenInfoSet.remove(token);
            tokenInfoSet.add(token);
            // The key is platform id plus user id; for example, platform id "sina" and user "42"
            // give "sina42". The update and every removal build their keys the same way.
            BSUtils.getOauthSharedPreference(ctx)
            .edit()
            .putString(
                    token.getPlatform().getPlatformId() + token.getUserID(),
                    token.getJsonString()).commit();
        }
    }

    /**
     * 更新TokenInfo
     * 
     * @param oldTokenInfo 原来的token信息，不能为null
     * @param newTokenInfo 新的token信息，不能为null
     */
    public void updateTokenInfo(Context ctx, TokenInfo oldTokenInfo,
            TokenInfo newTokenInfo) {
        // The old entry's key is removed and the new data is written under the new token's key,
        // which is the key that saving or removing the new token uses.
        if (oldTokenInfo != null && newTokenInfo != null) {
            tokenInfoSet.remove(oldTokenInfo);
            tokenInfoSet.add(newTokenInfo);
            SharedPreferences mSharedPreferences = BSUtils.getOauthSharedPreference(ctx);
            Editor editor = mSharedPreferences.edit();
            // Removing the old key first means a changed user id or platform leaves no stale
            // entry, and both edits go out in the single commit below.
            editor.remove(oldTokenInfo.getPlatform().getPlatformId() + oldTokenInfo.getUserID());
            editor.putString(
                    newTokenInfo.getPlatform().getPlatformId()
                            + newTokenInfo.getUserID(),
                    newTokenInfo.getJsonString()).commit();
        }
    }

    /**
     * The token leaves both the in-memory set and the preferences.
     */
    public void removeTokenInfo(Context context, TokenInfo tokenInfo) {
        // tokenInfo must be non-null, because its platform and user id form the preference key
        // that is removed.
        tokenInfoSet.remove(tokenInfo);
        SharedPreferences mSharedPreferences = BSUtils.getOauthSharedPreference(context);
        Editor editor = mSharedPreferences.edit();
        editor.remove(
                tokenInfo.getPlatform().getPlatformId()
                        + tokenInfo.getUserID()).commit();
    }

    public void removeTokenInfoByPlatformAndAppKey(Context context,
            String platformId, String appKey) {
        // An empty platform id or app key does nothing, rather than matching records whose fields
        // are empty.
        if (TextUtils.isEmpty(platformId) || TextUtils.isEmpty(appKey)) {
            return;
        }
        // Loops over a copy so that removing from this.tokenInfoSet inside the loop does not
        // disturb the iterator. Each match gets its own commit.
        Set<TokenInfo> tokenInfoSet = getAllTokenInfo(context);
        for (TokenInfo tInfo : tokenInfoSet) {
            if (TextUtils.equals(tInfo.getPlatform().getPlatformId(),
                    platformId)
                    && TextUtils.equals(tInfo.getAppKey(), appKey)) {
                this.tokenInfoSet.remove(tInfo);
                BSUtils.getOauthSharedPreference(context)
                        .edit()
                        .remove(tInfo.getPlatform().getPlatformId()
                                + tInfo.getUserID()).commit();
            }
        }
    }

    public void removeTokenInfoByPlatformAndUserID(Context context,
            String platformId, String userID) {
        if (TextUtils.isEmpty(platformId) || TextUtils.isEmpty(userID)) {
            return;
        }
        // Same copy-and-remove pattern, matched on user id. The preference key removed is exactly
        // the one these two values form.
        Set<TokenInfo> tokenInfoSet = getAllTokenInfo(context);
        for (TokenInfo tInfo : tokenInfoSet) {
            if (TextUtils.equals(tInfo.getPlatform().getPlatformId(),
                    platformId)
                    && TextUtils.equals(tInfo.getUserID(), userID)) {
                this.tokenInfoSet.remove(tInfo);
                BSUtils.getOauthSharedPreference(context)
                        .edit()
                        .remove(tInfo.getPlatform().getPlatformId()
                                + tInfo.getUserID()).commit();
            }
        }
    }

    public void removeTokenInfoByPlatform(Context context,
            PlatformType platform) {
        if (platform == null) {
            return;
        }
        // Matches by enum identity, not by platform id string.
        Set<TokenInfo> tokenInfoSet = getAllTokenInfo(context);
        for (TokenInfo tInfo : tokenInfoSet) {
            if (tInfo.getPlatform() == platform) {
                this.tokenInfoSet.remove(tInfo);
                BSUtils.getOauthSharedPreference(context)
                        .edit()
                        .remove(tInfo.getPlatform().getPlatformId()
                                + tInfo.getUserID()).commit();
            }
        }
    }

    public Set<TokenInfo> getAllTokenInfo(Context context) {
    	// Returns a new HashSet so callers can remove from the shared set while looping over the
    	// result.
    	return new HashSet<TokenInfo>(tokenInfoSet);
    }

    public void removeAllTokenInfo(Context context) {
        // The editor's clear drops every key in that preference file, not only the keys of records
        // in the set.
        tokenInfoSet.clear();
        BSUtils.getOauthSharedPreference(context)
                .edit().clear().commit();
    }

    /**
     * Holder class: the JVM creates instance on first access to this class, which happens inside
     * getInstance.
     */
    private static final class BSNSInfoGenerator {
        private static final BSTokenInfo instance = new BSTokenInfo();
    }

}
