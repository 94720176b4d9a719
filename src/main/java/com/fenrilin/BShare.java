/*
 * Acts as the single entry point of the sharing SDK: it shows the share-list and more-list
 * dialogs, starts the editor, more and authorization activities, runs shares on platforms made by
 * PlatformFactory, and stores, checks and clears credentials. Dialog requests become messages to a
 * Handler on the main looper, which builds, shows and dismisses the two static dialogs, so callers
 * may be on any thread. A share either uses credentials from preferences (single-share mode) or
 * makes one Platform per stored TokenInfo for that type. Each validated platform then runs on the
 * UI thread or a new thread. Callers get results through handlers registered with
 * BShareMessageDispatcher before the work starts.
 */
package com.fenrilin;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.fenrilin.activity.AuthorizationActivity;
import com.fenrilin.api.renren.connect.AccessTokenManager;
import com.fenrilin.api.renren.connect.Util;
import com.fenrilin.core.BSShareItem;
import com.fenrilin.core.BSTokenInfo;
import com.fenrilin.core.BShareHandler;
import com.fenrilin.core.BShareMessageDispatcher;
import com.fenrilin.core.BShareWindowHandler;
import com.fenrilin.core.Config;
import com.fenrilin.core.DefaultHandler;
import com.fenrilin.core.PlatformType;
import com.fenrilin.core.ShareResult;
import com.fenrilin.core.TokenInfo;
import com.fenrilin.platform.EMail;
import com.fenrilin.platform.GeneralPlatform;
import com.fenrilin.platform.Platform;
import com.fenrilin.platform.PlatformFactory;
import com.fenrilin.platform.SMS;
import com.fenrilin.utils.BSUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 分享管理器。提供以下功能：
 * 1. 显示分享窗口
 * 2. 管理授权过程
 * 3. 清除授权信息
 * 4. 直接分享信息
 */
public class BShare {
  
	/**
	 * Message codes read by MyHandler.handleMessage; each show, hide or dismiss method posts one
	 * of them so the dialog work happens on the main thread, and the values only need to differ
	 * from each other.
	 */
	private static final int HIDE_SHARE_LIST = 1;
	private static final int DISMISS_SHARE_LIST = 2;
	private static final int HIDE_MORE_LIST = 3;
	private static final int SHOW_SHARE_LIST = 4;
	private static final int SHOW_MORE_LIST = 5;
	private static final int DISMISS_MORE_LIST = 6;
	private static final int GEN_SHOW = 7;
  private static final int SHOW_CUSTOMIZED = 9;

	/**
	 * Share-list dialog built by the last SHOW_SHARE_LIST, or null; static so the static MyHandler
	 * can read and replace it. In this class only MyHandler, on the main thread, assigns it, and
	 * it goes back to null on hide, dismiss or the dialog's own close callback.
	 */
	static Dialog shareList;
	/**
	 * Same role as shareList, for the dialog built by SHOW_MORE_LIST.
	 */
	static Dialog moreList;

	
  /**
   * Passed to Platform.validation before every share; being static, a change made through
   * allowVerify() applies to all later shares.
   */
  private static boolean allowVerify = true;

  /**
   * Created eagerly; with the private constructor this is the only instance, and instance(Context)
   * returns it.
   */
  private static BShare instance = new BShare();
  /**
   * Bound to the main looper so dialogs are created and touched on the UI thread even when the
   * public methods are called from worker threads.
   */
  private Handler UI_HANDLER = new MyHandler(Looper.getMainLooper());
  
  /**
   * 获取分享管理器实例
   * 
   * @param context
   * @return
   */
  public static BShare instance(Context context) {
    // 初始化统计ID设备标识
  	if (TextUtils.isEmpty(ShareStatistic.di)) {
	      // Runs only while ShareStatistic.di is empty. A uuid already saved in preferences wins;
	      // otherwise BSUtils.getUUID supplies one, which is saved only if non-empty, so an empty
	      // result leaves di empty and the next call tries again.
	      SharedPreferences sp = BSUtils.getSharedPreference(context);
	      String uuid;
	      if (!sp.contains("uuid")) {
	        uuid = BSUtils.getUUID(context);
	        if (!TextUtils.isEmpty(uuid)) {
	          sp.edit().putString("uuid", uuid).commit();
	        }
	      } else {
	        uuid = sp.getString("uuid", "");
	      }
	      // 赋值给统计CID
	      ShareStatistic.di = uuid;
	  	}
    return instance;
  }
  
  /**
   * Only posts a message; MyHandler dismisses the share list only if it is showing, and otherwise
   * keeps the reference.
   */
  public void hideShareList() {
	  UI_HANDLER.sendEmptyMessage(HIDE_SHARE_LIST);
  }
  
  /**
   * 隐藏最热窗口
   */
  public void dismissShareList() {
	  // Unlike hideShareList, MyHandler also drops the reference when the dialog exists but is not
	  // showing.
	  UI_HANDLER.sendEmptyMessage(DISMISS_SHARE_LIST);
  }
  
  /**
   * Posted like hideShareList; acts only on a more-list dialog that is showing.
   */
  public void hideMoreList() {
	  UI_HANDLER.sendEmptyMessage(HIDE_MORE_LIST);
  }
  
  /**
   * 隐藏更多窗口
   */
  public void dismissMoreList() {
	  // Also clears a non-showing more-list reference, like dismissShareList.
	  UI_HANDLER.sendEmptyMessage(DISMISS_MORE_LIST);
  }
  
  /**
   * 显示更多界面
   * 
   * @param context
   * @param i
   */
  public void showMoreActivity(Context context, BSShareItem i) {
    // A DefaultHandler is registered so a caller without its own callback still has one.
    BShareHandler bshareHandler = new DefaultHandler();
    showMoreActivity(context, i, bshareHandler);
  }

  /**
   * 显示更多界面
   * 
   * @param context
   * @param i
   * @param bh
   */
  public void showMoreActivity(Context context, BSShareItem i, BShareHandler bh) {
  	// 订阅回调
    if (bh != null) {
      BShareMessageDispatcher.registerHandler(bh);
    }
    Intent intent = new Intent();
    // The screen is chosen by the action string from Config, not by class. NEW_TASK is required by
    // Android when context is not an Activity.
    intent.setAction(Config.configObject().getMoreAction());
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // The receiving activity must read the item under the key extras_share_item.
    intent.putExtra("extras_share_item", i);
  	// 订阅回调
    BShareMessageDispatcher.registerHandler(bh);
    context.startActivity(intent);
  }

  public void showShareEditor(Context context, BSShareItem i) {
    // Falls back to a DefaultHandler, as showMoreActivity does.
    showShareEditor(context, i, new DefaultHandler());
  }

  /**
   * 显示分享编辑界面
   * 
   * @param context
   * @param i
   * @param sh
   */
  public void showShareEditor(Context context, BSShareItem i, BShareHandler sh) {
  	// 订阅回调接口
    if (sh != null) {
      BShareMessageDispatcher.registerHandler(sh);
    }
    Intent intent = new Intent();
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra("extras_share_item", i); 
    // Action from Config, like the more screen; the item goes under the same extras key.
    intent.setAction(Config.configObject().getShareEditorAction());
    context.startActivity(intent);
  }

  /**
   * 显示最热窗口
   * 
   * @param ctx
   * @param i
   */
  public void showShareList(Context ctx, BSShareItem i) {
    // With a null handler nothing is registered, so no callback is subscribed by this call.
    showShareList(ctx, i, null);
  }

  /**
   * 显示更多窗口
   * 
   * @param ctx
   * @param i
   */
  public void showMoreList(Context ctx, BSShareItem i) {
    showMoreList(ctx, i, null);
  }

  /**
   * 以指定的平台列表显示更多窗口
   */
  public void showMoreList(List<PlatformType> ptList, Context ctx, BSShareItem i) {
    // Passes a null handler; the list is still stored in Config.
    showMoreList(ptList, ctx, i, null);
  }

  /**
   * 显示最热窗口
   * 
   * @param ctx
   * @param i
   * @param bh
   */
  public void showShareList(Context ctx, BSShareItem i, BShareHandler bh) {
  	// 订阅回调接口
    if (bh != null) {
      // Registered before posting so the handler is in place when the dialog can first report.
      BShareMessageDispatcher.registerHandler(bh); 
    }
    
  	// 显示窗口
    Message msg = UI_HANDLER.obtainMessage(SHOW_SHARE_LIST, ctx);
    Bundle bundle = new Bundle();
    bundle.putParcelable("shareItem",i);
    bundle.putParcelable("bshareHandler",bh);
    msg.setData(bundle);
    UI_HANDLER.sendMessage(msg);
  }
  
  /**
   * 显示更多窗口
   * 
   * @param ctx
   * @param i
   * @param bh
   */
  public void showMoreList(Context ctx, BSShareItem i,
                           BShareHandler bh) {
    // 订阅回调接口
    if (bh != null) {
      BShareMessageDispatcher.registerHandler(bh); 
    }
    
  	// 显示窗口
    Message msg = UI_HANDLER.obtainMessage(SHOW_MORE_LIST, ctx);
    Bundle bundle = new Bundle();
    bundle.putParcelable("shareItem",i);
    bundle.putParcelable("bshareHandler",bh);
    msg.setData(bundle);
    UI_HANDLER.sendMessage(msg);
  }

  /**
   * 显示更多窗口
   * 
   * @param ptList
   * @param ctx
   * @param i
   * @param bh
   */
  public void showMoreList(List<PlatformType> ptList, Context ctx, BSShareItem i,
                           BShareHandler bh) {
    // 订阅回调接口
    if (bh != null) {
      BShareMessageDispatcher.registerHandler(bh); 
    }
    
    // 缓存更多列表
    Config.configObject().setMoreList(ptList);

    // 显示窗口
    showMoreList(ctx, i, bh);
  }

  /**
   * 分享到各个平台
   */
  public void share(Context ctx, final BSShareItem i) {
    // Delegates with a null handler, so failures such as a missing platform type are not reported
    // to anyone.
    share(ctx, i, null);
  }
  
  /**
   * 使用指定的appkey和appSecret进行分享
   * 
   * @param ctx
   * @param i
   * @param appkey
   * @param appSecret
   */
  public void share(Context ctx, final BSShareItem i,
      String appkey, String appSecret) {
  	// Delegates with a null handler.
  	share(ctx, i, appkey, appSecret, null);
  }
  
  /**
   * 使用指定的appkey、appSecret和授权信息进行分享
   * 
   * @param ctx
   * @param i
   * @param appkey
   * @param appSecret
   * @param sessionkey
   * @param sessionSecret
   * @param sinaExpiredIn
   */
  public void share(Context ctx, final BSShareItem i,
      String appkey, String appSecret, String sessionkey, String sessionSecret, final String sinaExpiredIn
      ) {
  	// Delegates with a null handler.
  	share(ctx, i, appkey, appSecret, sessionkey, sessionSecret, sinaExpiredIn, null);
  }

  /**
   * 分享到各个平台
   */
  public void share(Context ctx, final BSShareItem i, final BShareHandler bh) {
    // 订阅回调接口
    if (bh != null) {
      BShareMessageDispatcher.registerHandler(bh);
    }
    
    // 默认ShareResult
    ShareResult sr = new ShareResult(false, null);

    // 若PlatformType返回为null，则直接回调失败结果
    PlatformType pt = i.getPlatform();
    // With no platform type nothing is shared; the failure result, with a null type, goes only to
    // the handler passed in, if any.
    if (pt == null) {
      if (bh != null) {
    	bh.onShareComplete(pt, sr);
      }
      return;
    }

    // 准备需要分享的平台列表
    List<Platform> sps = new ArrayList<Platform>();
  	// Single-share mode makes exactly one platform and gives it its token and secret from ctx
  	// rather than from stored TokenInfo.
  	if (Config.configObject().isSingleShareMode()) {
  	  // 单帐号模式单独处理，依然使用普通Platform，必须设置Accesstoken和AccessTokenSecret
  		final Platform sp = PlatformFactory.getPlatform(ctx, i.getPlatform());
  		sp.setShareItem(i);
  		// 设置AccessToken和AccessTokenSecret
  		sp.setAccessTokenAndSecret(ctx);
  		
  		sps.add(sp);
  	} else {
      // Multi-account mode: one Platform per stored TokenInfo, so two bound accounts of this type
      // mean two shares. An empty set means nothing is shared and no callback comes from here.
      Set<TokenInfo> tis = BSTokenInfo.getInstance(ctx).
          getTokenInfoByPlatform(ctx, pt);
      
      for (TokenInfo ti : tis) {
        final Platform sp = PlatformFactory.getPlatform(ctx, i.getPlatform());
        sp.setShareItem(i);
        sp.setTokenInfo(ti);
        
        sps.add(sp);
      }
  	}
  	
  	// 检查分享内容的合法性
  	for (final Platform sp : sps) {
  	  // Items failing validation are skipped one by one; the others still share.
  	  if (sp.validation(allowVerify)) {
  	    share(sp);
  	  }
  	}
  }

  /**
   * 分享的更多接口。用户传递授权相关key，让SDK进行分享操作
   * 
   * @param ctx
   * @param i
   * @param appKey
   * @param appSecret
   * @param bh
   */
  public void share(Context ctx, final BSShareItem i, String appKey,
      String appSecret, final BShareHandler bh) {
    // 订阅回调接口
    if (bh != null) {
      BShareMessageDispatcher.registerHandler(bh); 
    }
    
    // 默认返回处理对象
    ShareResult sr = new ShareResult(false, null);
    
    // 若PlatformType返回为null，则直接回调失败结果
    PlatformType pt = i.getPlatform();
    if (pt == null) {
      if (bh != null) {
    	bh.onShareComplete(pt, sr);
      }
      return;
    }
    // Unlike the token-based overload, this ignores single-share mode and stored TokenInfo; the
    // platform gets only the caller's key and secret.
    final Platform sp = PlatformFactory.getPlatform(ctx, i.getPlatform());
    sp.setupAppkeyAndSecret(appKey, appSecret);
    // 设置分享内容
    sp.setShareItem(i);

    // 检查分享内容的合法性
    if (sp.validation(allowVerify)) {
      share(sp);
    }
    return;
  }

  /**
   * 分享的更多接口。用户传递授权相关key，让SDK进行分享操作
   * 
   * @param ctx
   * @param i
   * @param appKey
   * @param appSecret
   * @param sessionKey
   * @param sessionSecret
   * @param sinaExpiredIn
   * @param bh
   */
  public void share(Context ctx, final BSShareItem i, String appKey,
      String appSecret, String sessionKey, String sessionSecret,
      final String sinaExpiredIn, final BShareHandler bh) {
    // 订阅回调接口
    if (bh != null) {
      BShareMessageDispatcher.registerHandler(bh);
    }
    
    // 默认返回处理对象
    ShareResult sr = new ShareResult(false, null);
    
    // 若PlatformType返回为null，则直接回调失败结果
    PlatformType pt = i.getPlatform();
    if (pt == null) {
      if (bh != null) {
    	bh.onShareComplete(pt, sr);
      }
      return;
    }
    final Platform sp = PlatformFactory.getPlatform(ctx, i.getPlatform());
    sp.setupAppkeyAndSecret(appKey, appSecret);
    // Session key, secret and expiry come from the caller instead of preferences or TokenInfo.
    sp.setAccessTokenAndSecret(sessionKey, sessionSecret, sinaExpiredIn);
    sp.setShareItem(i);

    // 检查分享内容的合法性
    if (sp.validation(allowVerify)) {
      share(sp);
      return;
    }
  }
  
  /**
   * 分享到指定平台。通用平台、邮件和短信在UI线程处理，其余在新线程中分享
   */
  private void share(final Platform sp) {
    // These three kinds are posted to the main looper as GEN_SHOW, with the platform put in the
    // Bundle as a Serializable; every other kind is shared on a new thread.
    if (sp instanceof GeneralPlatform ||
    		sp instanceof EMail ||
    		sp instanceof SMS) {
    	Message msg = UI_HANDLER.obtainMessage(GEN_SHOW);
      Bundle bundle = new Bundle();
      bundle.putSerializable("platform",sp);
      msg.setData(bundle);
      UI_HANDLER.sendMessage(msg);
    } else {
      // One new thread per share, never joined, so this method returns before the share ends.
      Thread shareThread = new Thread(new Runnable() {
        @Override
        public void run() {
          sp.share();
        }
      });
      shareThread.start();
    }
  }

  /**
   * 检查帐户是否完成绑定
   * 
   * @param c
   * @param pt
   * @return
   */
  public boolean isBindAccount(Context c, PlatformType pt) {
    // Single-share mode checks only each type's access-token key, never the secret. For a type
    // outside the five cases the switch falls through and the method returns true.
    if (Config.configObject().isSingleShareMode()) {
      SharedPreferences sp = BSUtils.getSharedPreference(c);
      switch (pt) {
      case SINAMINIBLOG:
        if (TextUtils.isEmpty(sp.getString("sina_access_token", null))) {
          return false;
        }
        break;
      case SOHUMINIBLOG:
        if (TextUtils.isEmpty(sp.getString("sohu_access_token", null))) {
          return false;
        }
        break;
      case QQMB:
        // Logs only whether the token is present, then makes the same check that decides the
        // result.
        Log.d("SDK", "qqmb access token present=" + !TextUtils.isEmpty(sp.getString("qqmb_access_token", null)));
        if (TextUtils.isEmpty(sp.getString("qqmb_access_token", null))) {
          return false;
        }
        break;
      case KAIXIN:
        if (TextUtils.isEmpty(sp.getString("kaixin_access_token", null))) {
          return false;
        }
        break;
      case RENREN:
        if (TextUtils.isEmpty(sp.getString("renren_access_token", null))) {
          return false;
        }
        break;
      default:
        break;
      }

    } else {
      Set<TokenInfo> tis = BSTokenInfo.getInstance(c)
          .getTokenInfoByPlatform(c, pt);
      // Multi-account mode counts a type as bound when at least one TokenInfo is stored for it.
      if (tis == null || tis.isEmpty()) {
        return false;
      }
    }
    return true;
  }

  /**
   * 清除最近绑定的账户信息
   * 
   * @param c
   */
  public void removeAllRecentCredential(Context c) {
    // 清除Cookie
    CookieSyncManager.createInstance(c);
    CookieManager cookieManager = CookieManager.getInstance();
    // Removes every WebView cookie of the app, not only those of one platform.
    cookieManager.removeAllCookie();
    
    SharedPreferences sp = BSUtils.getSharedPreference(c);
    // Clears the single-share preference keys, the same keys addCredential writes; stored
    // TokenInfo is left untouched here, unlike removeAllCredential.
    sp.edit().remove("sina_access_token").remove("sina_access_token_secret").remove("sina_expired_in").
      remove("sohu_access_token").remove("sohu_access_token_secret").
      remove("qqmb_access_token").remove("qqmb_access_token_secret").
      remove("kaixin_access_token").remove("kaixin_access_token_secret").
      remove("renren_access_token").remove("renren_access_token_secret").commit();
    
    // RENREN additionally clears cookies through its connect Util and drops the session persisted
    // by AccessTokenManager.
    Util.clearCookies(c);
    AccessTokenManager atm = new AccessTokenManager(c);
    atm.clearPersistSession();
  }

  /**
   * 清除所有绑定的账户
   * 
   * @param c
   */
  public void removeAllCredential(Context c) {
    // 清除Cookie
    CookieSyncManager.createInstance(c);
    CookieManager cookieManager = CookieManager.getInstance();
    cookieManager.removeAllCookie();
    
    // Unlike removeAllRecentCredential, also removes every stored TokenInfo, so multi-account mode
    // then reports no bound accounts.
    BSTokenInfo.getInstance(c).removeAllTokenInfo(c);

    
    SharedPreferences sp = BSUtils.getSharedPreference(c);
    sp.edit().remove("sina_access_token").remove("sina_access_token_secret").remove("sina_expired_in").
      remove("sohu_access_token").remove("sohu_access_token_secret").
      remove("qqmb_access_token").remove("qqmb_access_token_secret").
      remove("kaixin_access_token").remove("kaixin_access_token_secret").
      remove("renren_access_token").remove("renren_access_token_secret").commit();
    
    Util.clearCookies(c);
    AccessTokenManager atm = new AccessTokenManager(c);
    atm.clearPersistSession();
  }

  /**
   * 清除绑定的账户
   * 
   * @param c
   * @param pt
   */
  public void removeCredential(Context c, PlatformType pt) {
    // 清除Cookie
    CookieSyncManager.createInstance(c);
    CookieManager cookieManager = CookieManager.getInstance();
    // All WebView cookies are cleared even when only one platform's credential is removed.
    cookieManager.removeAllCookie();
    
    // Stored TokenInfo for this type goes first, then the preference keys of the matching case;
    // other types only lose TokenInfo.
    BSTokenInfo.getInstance(c).removeTokenInfoByPlatform(c, pt);

    SharedPreferences sp = BSUtils.getSharedPreference(c);
    switch (pt) {
    case SINAMINIBLOG:
      sp.edit().remove("sina_access_token").remove("sina_access_token_secret").remove("sina_expired_in").commit();
      break;
    case SOHUMINIBLOG:
      sp.edit().remove("sohu_access_token").remove("sohu_access_token_secret").commit();
      break;
    case QQMB:
      sp.edit().remove("qqmb_access_token").remove("qqmb_access_token_secret").commit();
      break;
    case KAIXIN:
      sp.edit().remove("kaixin_access_token").remove("kaixin_access_token_secret").commit();
      break;
    case RENREN:
      sp.edit().remove("renren_access_token").remove("renren_access_token_secret").commit();
      break;
    default:
      break;
    }
    // Only RENREN also keeps a session and cookies through AccessTokenManager and Util, so only it
    // needs these extra steps.
    if (pt == PlatformType.RENREN) {
    	Util.clearCookies(c);
      AccessTokenManager atm = new AccessTokenManager(c);
      atm.clearPersistSession();
    }
  }
  
  /**
   * 注销回调接口
   * 
   * @param bh
   */
  public void RemoveBShareHandler(BShareHandler bh) {
    // After this, bh no longer gets dispatcher callbacks; share methods called later with bh
    // register it again.
    BShareMessageDispatcher.unregisterHandler(bh);
  }
  
  public void ClearBShareHandler() {
    // Drops every registered handler, including DefaultHandlers added by showMoreActivity and
    // showShareEditor.
    BShareMessageDispatcher.clearHandler();
  }
  
  /**
   * 是否需要进行验证
   * 
   * @param allowVerify
   */
  public void allowVerify(boolean allowVerify) {
    // Assigns the static field, so every later share uses it.
    BShare.allowVerify = allowVerify;
  }
  
  /**
   * 返回是否进行验证
   * 
   * @return
   */
  public boolean isAllowVerify() {
    return allowVerify;
  }
  
  /**
   * 直接设定授权信息
   * 
   * @param c
   * @param pt
   * @param accessToken
   * @param accessTokenSecret
   * @param expiredTime
   */
  public void addCredential(Context c, PlatformType pt, String accessToken, String accessTokenSecret, String expiredTime) {
    // Writes the preference keys that isBindAccount checks in single-share mode, committing each
    // key separately. Only SINAMINIBLOG stores expiredTime; RENREN stores an empty secret whatever
    // is passed; other types write nothing. A null or empty accessToken still counts as unbound
    // there.
    SharedPreferences sp = BSUtils.getSharedPreference(c);
    switch (pt) {
    case SINAMINIBLOG:
      sp.edit().putString("sina_access_token", accessToken).commit();
      sp.edit().putString("sina_access_token_secret", accessTokenSecret).commit();
      sp.edit().putString("sina_expired_in", expiredTime).commit();
      break;
    case SOHUMINIBLOG:
      sp.edit().putString("sohu_access_token", accessToken).commit();
      sp.edit().putString("sohu_access_token_secret", accessTokenSecret).commit();
      break;
    case QQMB:
      sp.edit().putString("qqmb_access_token", accessToken).commit();
      sp.edit().putString("qqmb_access_token_secret", accessTokenSecret).commit();
      break;
    case KAIXIN:
      sp.edit().putString("kaixin_access_token", accessToken).commit();
      sp.edit().putString("kaixin_access_token_secret", accessTokenSecret).commit();
      break;
    case RENREN:
      sp.edit().putString("renren_access_token", accessToken).commit();
      sp.edit().putString("renren_access_token_secret", "").commit();
      break;
    default:
      break;
    }
  }
  
  /**
   * 取得没有进行绑定的账户列表
   * 
   * @param c
   * @return
   */
  public List<PlatformType> getUnbindedAccount(Context c) {
    // Checks the five types in a fixed order. For example, with only QQMB bound the result is
    // SINAMINIBLOG, SOHUMINIBLOG, KAIXIN, RENREN.
    List<PlatformType> ptList = new ArrayList<PlatformType>(5);
    // 依次检查平台列表
    if (!isBindAccount(c, PlatformType.SINAMINIBLOG)) {
      ptList.add(PlatformType.SINAMINIBLOG);
    }
    if (!isBindAccount(c, PlatformType.SOHUMINIBLOG)) {
      ptList.add(PlatformType.SOHUMINIBLOG);
    }
    if (!isBindAccount(c, PlatformType.QQMB)) {
      ptList.add(PlatformType.QQMB);
    }
    if (!isBindAccount(c, PlatformType.KAIXIN)) {
      ptList.add(PlatformType.KAIXIN);
    }
    if (!isBindAccount(c, PlatformType.RENREN)) {
      ptList.add(PlatformType.RENREN);
    }
    return ptList;
  }

  /**
   * 取得已经进行绑定的账户列表
   * 
   * @param c
   * @return
   */
  public List<PlatformType> getBindedAccount(Context c) {
    // Complement of getUnbindedAccount in the same order; together the two lists always hold the
    // five types.
    List<PlatformType> ptList = new ArrayList<PlatformType>(5);
    // 依次检查平台列表
    if (isBindAccount(c, PlatformType.SINAMINIBLOG)) {
      ptList.add(PlatformType.SINAMINIBLOG);
    }
    if (isBindAccount(c, PlatformType.SOHUMINIBLOG)) {
      ptList.add(PlatformType.SOHUMINIBLOG);
    }
    if (isBindAccount(c, PlatformType.QQMB)) {
      ptList.add(PlatformType.QQMB);
    }
    if (isBindAccount(c, PlatformType.KAIXIN)) {
      ptList.add(PlatformType.KAIXIN);
    }
    if (isBindAccount(c, PlatformType.RENREN)) {
      ptList.add(PlatformType.RENREN);
    }
    return ptList;
  }
  
  /**
   * 尝试跳转到指定平台的授权界面
   * 
   * @param c
   * @param pt
   * @param bh
   */
  public void tryAuthorize(Context c, PlatformType pt, BShareHandler bh) {
    // A null or non-OAuth type returns with no callback at all.
    if (pt == null || !pt.isOauth()) {
      return;
    }
    // 准备参数
    Platform p = PlatformFactory.getPlatform(c, pt);
    if (p == null) {
      if (bh != null) {
        // A type the factory cannot build is reported through onVerifyError before any handler is
        // registered.
        bh.onVerifyError(pt);
      }
      return;
    }
    
    // 订阅回调接口
    if (bh != null) {
      BShareMessageDispatcher.registerHandler(bh);
    }
    String url = p.getUrl();
    // An empty URL returns without a callback, yet the handler stays registered.
    if (TextUtils.isEmpty(url)) {
      return;
    }
    
    // 开始授权过程
    Intent intent = new Intent(c, AuthorizationActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    
    Bundle bundle = new Bundle();
    // AuthorizationActivity gets the URL to load, the platform type and a position of 0.
    bundle.putString("url", url);
    bundle.putParcelable("platform", pt);
    bundle.putInt("position", 0);
    intent.putExtras(bundle);
    c.startActivity(intent);
  }
  
  /**
   * Private so the static instance stays the only one.
   */
  private BShare() {
  };
  
  /**
   * Static nested class, so it holds no BShare reference and works only on the static dialog
   * fields.
   */
  static class MyHandler extends Handler {
    public MyHandler(Looper mainLooper) {
      super(mainLooper);
    }

    @Override
    public void handleMessage(Message msg) {
      // Both keys are read for every message; a missing key gives null. msg.obj is null for empty
      // messages and GEN_SHOW, which is fine because only the SHOW cases use ctx.
      Bundle b = msg.getData();
      Context ctx = (Context) msg.obj;
      
      BSShareItem i = (BSShareItem)b.get("shareItem");
    	Platform sp = (Platform)b.get("platform");
        switch (msg.what) {
      	case HIDE_SHARE_LIST:
      	  // The reference is dropped, so no later message can reach the dialog: it is dismissed.
      	  if (shareList != null && shareList.isShowing()) {
      	    shareList.dismiss();
      	    shareList = null;
      	  }
      	  break;
      	case DISMISS_SHARE_LIST:
      	  // Also clears a reference to a dialog that is no longer showing; HIDE_SHARE_LIST would
      	  // keep it.
      	  if (shareList != null && shareList.isShowing()) {
      	    shareList.dismiss();
      	    shareList = null;
      	  } else if (shareList != null) {
      	    shareList = null;
      	  }
      	  break;
      	case HIDE_MORE_LIST:
      	  if (moreList != null && moreList.isShowing()) {
      	    moreList.dismiss();
      	    moreList = null;
      	  }
      	  break;
      	case DISMISS_MORE_LIST:
      	  // Same as DISMISS_SHARE_LIST, applied to the more list.
      	  if (moreList != null && moreList.isShowing()) {
      	  	moreList.dismiss();
      	    moreList = null;
      	  } else if (moreList != null){
      	    moreList = null;
      	  }
      	  break;
      	case SHOW_SHARE_LIST:
      	  if (ctx != null && i != null) {
      	    // The close callback nulls the field, so once the dialog closes itself, later hide and
      	    // dismiss messages find nothing to act on.
      	    shareList = Config.configObject().getDialogBuilder().buildShareListDialog(ctx, i, new BShareWindowHandler(){
							@Override
                            public void onWindowClose(Object cb) {
      	    			shareList = null;
							}
      	      
      	    });
      	    shareList.show();
      	  }
      	  break;
      	case SHOW_MORE_LIST:
      	  if (ctx != null && i != null) {
      	    // Built by the same Config dialog builder; its close callback clears moreList the same
      	    // way.
      	    moreList = Config.configObject().getDialogBuilder().buildMoreListDialog(ctx, i, new BShareWindowHandler(){
							@Override
							  public void onWindowClose(Object cb) {
      	    	  	moreList = null;
						}
      	      
      	    });
      	    moreList.show();
      	  }
      	  break;
      	case GEN_SHOW:
      	  if (sp != null) {
      	    // Runs the share on the main thread, as chosen in the private share(Platform).
      	    sp.share();
      	  }
      		break;
            default:
                break;
      }
    }
  }
  
}
