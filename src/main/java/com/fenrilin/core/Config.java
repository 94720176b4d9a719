/*
 * Keeps the share settings for the whole process in one instance, which the synchronized
 * configObject() creates on its first call and keeps in a static field. The private constructor
 * runs init(), which sets every boolean flag, the two action strings, the Sina callback, a dialog
 * builder and the default platform lists. Any value read before its setter is called is therefore
 * one of those defaults. Callers then change values through setters on that same shared object.
 * App keys, app secrets, access tokens and the publisher UUID stay null until they are set.
 */
package com.fenrilin.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 分享配置对象
 * 
 */
public class Config {

	/**
	 * The single shared instance. It is null until configObject() first runs, and that is the only
	 * place that assigns it.
	 */
	private static Config mSingletonInstance;

	/**
	 * Private so that configObject() is the only way to get an instance. init() runs here so the
	 * defaults exist before any getter is used.
	 */
	private Config() {
		init();
	}

	/**
	 * App key and secret pairs, one per platform. init() sets none of them, so each getter returns
	 * null until its matching setter is called.
	 */
	private String sinaAppkey;
	private String sinaAppSecret;
	private String sohuAppkey;
	private String sohuAppSecret;
	private String tencentAppkey;
	private String tencentAppSecret;
	private String kaixinAppkey;
	private String kaixinAppSecret;
	private String renrenAppkey;
	private String renrenAppSecret;
	/**
	 * Created once in init(); after that it changes only through setDialogBuilder.
	 */
	private BShareDialogBuilder dialogBuilder;
	/**
	 * The defaults that init() gives these hold the same strings as Constants.MORE_ACTION and
	 * Constants.SHARE_EDITOR_ACTION, but the two are not linked.
	 */
	private String moreAction;
	private String shareEditorAction;
	private boolean singleShareMode;
	private boolean shouldUseSinaOauth;
	private boolean shouldUseSohuOauth;
	private boolean shouldUseQQMBOauth;
	private boolean shouldUseKaixinOauth;
	private boolean shouldUseRenrenOauth;
	private boolean shouldDisplayMore;
	private boolean autoCloseShareList;
	private boolean shouldTrackBackClick;
	private boolean needStatistics;
	private boolean showCustomized;
	private boolean showUserEditor;
	private String publisherUUID;

	/**
	 * Defaults to the same value as Constants.DEFAULT_SINA_CALLBACK.
	 */
	private String sinaCallbackUrl;

	/**
	 * Access token and secret per platform. Nothing in this class fills them, so they are null
	 * until set from outside.
	 */
	private String sinaAccessToken;
	private String sinaAccessSecret;
	private String sohuAccessToken;
	private String sohuAccessSecret;
	private String tencentAccessToken;
	private String tencentAccessSecret;
	private String kaixinAccessToken;
	private String kaixinAccessSecret;
	private String renrenAccessToken;
	private String renrenAccessSecret;

	/**
	 * getShareList falls back to an empty list when this field is null, but getMoreList has no
	 * such fallback and returns null after setMoreList(null).
	 */
	private List<PlatformType> moreList;
	private List<PlatformType> shareList;

	/**
	 * Called once, from the constructor. Every boolean flag gets an explicit value here, and only
	 * autoCloseShareList and showCustomized are set false. The order of the calls does not matter,
	 * since each setter writes only its own field.
	 */
	private void init() {
		this.setSingleShareMode(true);
		this.setShouldUseKaixinOauth(true);
		this.setShouldUseQQMBOauth(true);
		this.setShouldUseRenrenOauth(true);
		this.setShouldUseSinaOauth(true);
		this.setShouldUseSohuOauth(true);
		this.setShouldDisplayMore(true);
		this.setAutoCloseShareList(false);
		this.setShouldTrackBackClick(true);
		this.setNeedStatistics(true);
		this.setShowUserEditor(true);
		this.setShowCustomized(false);
		this.setMoreAction("bshare.share.more");
		this.setShareEditorAction("bshare.share.editor");
		this.setSinaCallbackUrl("http://www.bshare.cn");
		this.setDialogBuilder(new BShareDialogBuilder());
		// The default share list has eight entries and ends with MORE. Arrays.asList returns a
		// fixed-size list backed by an array: set works on it, but add and remove throw
		// UnsupportedOperationException.
		this.setShareList(Arrays.asList(PlatformType.KAIXIN,
				PlatformType.RENREN, PlatformType.SINAMINIBLOG,
				PlatformType.QQMB, PlatformType.SOHUMINIBLOG,
				PlatformType.SMS, PlatformType.DIGG, PlatformType.MORE));
		// Thirteen default entries, also fixed-size. SMS appears here as well as in the share
		// list.
		this.setMoreList(Arrays.asList(PlatformType.EMAIL, PlatformType.SMS,
				PlatformType.QZONE, PlatformType.QQXIAQYOU,
				PlatformType.NETEASEMB, PlatformType.BAIDUCANG,
				PlatformType.BAIDUHI, PlatformType.IFENGMB,
				PlatformType.TWITTER, PlatformType.FACEBOOK,
				PlatformType.BGOOGLE, PlatformType.DELICIOUS,
				PlatformType.EVERNOTE));
	}

	public void setDialogBuilder(BShareDialogBuilder dialogBuilder) {
		this.dialogBuilder = dialogBuilder;
	}

	public BShareDialogBuilder getDialogBuilder() {
		return dialogBuilder;
	}

	public String getMoreAction() {
		return moreAction;
	}

	public void setMoreAction(String moreAction) {
		this.moreAction = moreAction;
	}

	public String getShareEditorAction() {
		return shareEditorAction;
	}

	public void setShareEditorAction(String shareEditorAction) {
		this.shareEditorAction = shareEditorAction;
	}

	public void setSinaCallbackUrl(String sinaCallbackUrl) {
		this.sinaCallbackUrl = sinaCallbackUrl;
	}

	public String getSinaCallbackUrl() {
		return sinaCallbackUrl;
	}

	public boolean isSingleShareMode() {
		return singleShareMode;
	}

	public void setSingleShareMode(boolean singleShareMode) {
		this.singleShareMode = singleShareMode;
	}

	/**
	 * Returns the stored reference itself, so changes made through it change the shared config.
	 */
	public List<PlatformType> getMoreList() {
		return moreList;
	}

	/**
	 * Never returns null. If the field is null, a new empty ArrayList is stored and returned, and
	 * later calls get that same list.
	 */
	public List<PlatformType> getShareList() {
		if (shareList == null) {
			shareList = new ArrayList<PlatformType>(0);
		}
		return shareList;
	}

	public void setShowUserEditor(boolean showUserEditor) {
		this.showUserEditor = showUserEditor;
	}

	public boolean isShowUserEditor() {
		return showUserEditor;
	}

	public void setShowCustomized(boolean showCustomized) {
		this.showCustomized = showCustomized;
	}

	public boolean isShowCustomized() {
		return showCustomized;
	}

	public void setMoreList(List<PlatformType> moreList) {
		this.moreList = moreList;
	}

	/**
	 * Stores the reference as given, without copying it. Null is accepted, and getShareList
	 * replaces it with an empty list on the next read.
	 */
	public void setShareList(List<PlatformType> shareList) {
		this.shareList = shareList;
	}

	public boolean isAutoCloseShareList() {
		return autoCloseShareList;
	}

	public void setAutoCloseShareList(boolean autoCloseShareList) {
		this.autoCloseShareList = autoCloseShareList;
	}

	public boolean isNeedStatistics() {
		return needStatistics;
	}

	public void setNeedStatistics(boolean needStatistics) {
		this.needStatistics = needStatistics;
	}

	public String getPublisherUUID() {
		return publisherUUID;
	}

	/**
	 * Null until set; init() gives it no default.
	 */
	public void setPublisherUUID(String publisherUUID) {
		this.publisherUUID = publisherUUID;
	}

	/**
	 * Synchronized on the class so that two threads calling this first cannot both see null and
	 * each build an instance.
	 */
	public synchronized static Config configObject() {
		if (mSingletonInstance == null) {
			mSingletonInstance = new Config();
		}
		return mSingletonInstance;
	}

	public boolean isShouldDisplayMore() {
		return shouldDisplayMore;
	}

	public void setShouldDisplayMore(boolean shouldDisplayMore) {
		this.shouldDisplayMore = shouldDisplayMore;
	}

	public boolean isShouldUseSinaOauth() {
		return shouldUseSinaOauth;
	}

	public void setShouldUseSinaOauth(boolean shouldUseSinaOauth) {
		this.shouldUseSinaOauth = shouldUseSinaOauth;
	}

	public boolean isShouldUseSohuOauth() {
		return shouldUseSohuOauth;
	}

	public void setShouldUseSohuOauth(boolean shouldUseSohuOauth) {
		this.shouldUseSohuOauth = shouldUseSohuOauth;
	}

	public boolean isShouldUseQQMBOauth() {
		return shouldUseQQMBOauth;
	}

	public void setShouldUseQQMBOauth(boolean shouldUseQQMBOauth) {
		this.shouldUseQQMBOauth = shouldUseQQMBOauth;
	}

	public boolean isShouldUseKaixinOauth() {
		return shouldUseKaixinOauth;
	}

	public void setShouldUseKaixinOauth(boolean shouldUseKaixinOauth) {
		this.shouldUseKaixinOauth = shouldUseKaixinOauth;
	}

	public boolean isShouldUseRenrenOauth() {
		return shouldUseRenrenOauth;
	}

	public void setShouldUseRenrenOauth(boolean shouldUseRenrenOauth) {
		this.shouldUseRenrenOauth = shouldUseRenrenOauth;
	}

	public String getSinaAppkey() {
		return sinaAppkey;
	}

	public void setSinaAppkey(String sinaAppkey) {
		this.sinaAppkey = sinaAppkey;
	}

	public String getSinaAppSecret() {
		return sinaAppSecret;
	}

	public void setSinaAppSecret(String sinaAppSecret) {
		this.sinaAppSecret = sinaAppSecret;
	}

	public String getSohuAppkey() {
		return sohuAppkey;
	}

	public void setSohuAppkey(String sohuAppkey) {
		this.sohuAppkey = sohuAppkey;
	}

	public String getSohuAppSecret() {
		return sohuAppSecret;
	}

	public void setSohuAppSecret(String sohuAppSecret) {
		this.sohuAppSecret = sohuAppSecret;
	}

	public String getTencentAppkey() {
		return tencentAppkey;
	}

	public void setTencentAppkey(String tencentAppkey) {
		this.tencentAppkey = tencentAppkey;
	}

	public String getTencentAppSecret() {
		return tencentAppSecret;
	}

	public void setTencentAppSecret(String tencentAppSecret) {
		this.tencentAppSecret = tencentAppSecret;
	}

	public String getKaixinAppkey() {
		return kaixinAppkey;
	}

	public void setKaixinAppkey(String kaixinAppkey) {
		this.kaixinAppkey = kaixinAppkey;
	}

	public String getKaixinAppSecret() {
		return kaixinAppSecret;
	}

	public void setKaixinAppSecret(String kaixinAppSecret) {
		this.kaixinAppSecret = kaixinAppSecret;
	}

	public String getRenrenAppkey() {
		return renrenAppkey;
	}

	public void setRenrenAppkey(String renrenAppkey) {
		this.renrenAppkey = renrenAppkey;
	}

	public String getRenrenAppSecret() {
		return renrenAppSecret;
	}

	public void setRenrenAppSecret(String renrenAppSecret) {
		this.renrenAppSecret = renrenAppSecret;
	}

	public String getSinaAccessToken() {
		return sinaAccessToken;
	}

	public void setSinaAccessToken(String sinaAccessToken) {
		this.sinaAccessToken = sinaAccessToken;
	}

	public String getSinaAccessSecret() {
		return sinaAccessSecret;
	}

	public void setSinaAccessSecret(String sinaAccessSecret) {
		this.sinaAccessSecret = sinaAccessSecret;
	}

	public String getSohuAccessToken() {
		return sohuAccessToken;
	}

	public void setSohuAccessToken(String sohuAccessToken) {
		this.sohuAccessToken = sohuAccessToken;
	}

	public String getSohuAccessSecret() {
		return sohuAccessSecret;
	}

	public void setSohuAccessSecret(String sohuAccessSecret) {
		this.sohuAccessSecret = sohuAccessSecret;
	}

	public String getTencentAccessToken() {
		return tencentAccessToken;
	}

	public void setTencentAccessToken(String tencentAccessToken) {
		this.tencentAccessToken = tencentAccessToken;
	}

	public String getTencentAccessSecret() {
		return tencentAccessSecret;
	}

	public void setTencentAccessSecret(String tencentAccessSecret) {
		this.tencentAccessSecret = tencentAccessSecret;
	}

	public String getKaixinAccessToken() {
		return kaixinAccessToken;
	}

	public void setKaixinAccessToken(String kaixinAccessToken) {
		this.kaixinAccessToken = kaixinAccessToken;
	}

	public String getKaixinAccessSecret() {
		return kaixinAccessSecret;
	}

	public void setKaixinAccessSecret(String kaixinAccessSecret) {
		this.kaixinAccessSecret = kaixinAccessSecret;
	}

	public String getRenrenAccessToken() {
		return renrenAccessToken;
	}

	public void setRenrenAccessToken(String renrenAccessToken) {
		this.renrenAccessToken = renrenAccessToken;
	}

	public String getRenrenAccessSecret() {
		return renrenAccessSecret;
	}

	public void setRenrenAccessSecret(String renrenAccessSecret) {
		this.renrenAccessSecret = renrenAccessSecret;
	}

	public boolean isShouldTrackBackClick() {
		return shouldTrackBackClick;
	}

	public void setShouldTrackBackClick(boolean shouldTrackBackClick) {
		this.shouldTrackBackClick = shouldTrackBackClick;
	}

}
