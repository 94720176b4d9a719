package com.fenrilin.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Share platforms. The id is the site code used in the share and statistics URLs and in resource
 * names (drawable "bshare_platform_item_" + id, string "bshare_pn_" + id). BSShareItem parcels the
 * platform by ordinal, so the order of the constants must not change.
 */
public enum PlatformType implements Parcelable {
	SINAMINIBLOG("sinaminiblog", true),
	QQMB("qqmb", true),
	RENREN("renren", true),
	KAIXIN("kaixin", true),
	SOHUMINIBLOG("sohuminiblog", true),
	SMS("sms", false),
	EMAIL("email", false),
	MORE("more", false),
	QZONE("qzone", false),
	FACEBOOK("facebook", false),
	TWITTER("twitter", false),
	BGOOGLE("bgoogle", false),
	DELICIOUS("delicious", false),
	EVERNOTE("evernote", false),
	QQXIAQYOU("qqxiaoyou", false),
	NETEASEMB("neteasemb", false),
	BAIDUCANG("baiducang", false),
	BAIDUHI("baiduhi", false),
	IFENGMB("ifengmb", false),
	DIGG("digg", false);

	private final String platformId;

	/**
	 * True for the platforms that have their own authorization page.
	 */
	private final boolean oauth;

	private PlatformType(String platformId, boolean oauth) {
		this.platformId = platformId;
		this.oauth = oauth;
	}

	public String getPlatformId() {
		return platformId;
	}

	/**
	 * Name of the string resource that holds the platform's display name.
	 */
	public String getPlatfromName() {
		return "bshare_pn_" + platformId;
	}

	public boolean isOauth() {
		return oauth;
	}

	/**
	 * Returns null for an empty or unknown id.
	 */
	public static PlatformType getPlatfromById(String id) {
		if (TextUtils.isEmpty(id)) {
			return null;
		}
		for (PlatformType pt : values()) {
			if (pt.platformId.equals(id)) {
				return pt;
			}
		}
		return null;
	}

	public static final Parcelable.Creator<PlatformType> CREATOR = new Parcelable.Creator<PlatformType>() {

		@Override
		public PlatformType createFromParcel(Parcel source) {
			return getPlatfromById(source.readString());
		}

		@Override
		public PlatformType[] newArray(int size) {
			return new PlatformType[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(platformId);
	}
}
