/*
 * Fallback BShareHandler that only logs under the tag "bshare" at share start, share completion
 * and after verification, and holds no state. Its Parcelable parts write nothing.
 */
package com.fenrilin.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class DefaultHandler implements BShareHandler {

	public static Parcelable.Creator<DefaultHandler> CREATOR = new Parcelable.Creator<DefaultHandler>() {

		public DefaultHandler[] newArray(int size) {
			return new DefaultHandler[size];
		}

		// Returns null rather than a new instance, so anything read back through this creator is
		// null.
		public DefaultHandler createFromParcel(Parcel source) {
			return null;
		}

	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
	}

	public void onShareStart(PlatformType platform, BSShareItem shareItem) {
		// Calls toString() on the item, so a null item throws NullPointerException here.
		Log.d("bshare", shareItem.toString());
	}

	public void onShareComplete(PlatformType platform, ShareResult sr) {
		Log.d("bshare", sr.toString());
	}

	public void onVerifyError(PlatformType platform) {
		Log.d("bshare", "verify error");
	}

	/**
	 * The credential is not logged, only a fixed message.
	 */
	public void onVerifySuccess(PlatformType platform, TokenInfo credential) {
		Log.d("bshare", "verify success");
	}

}
