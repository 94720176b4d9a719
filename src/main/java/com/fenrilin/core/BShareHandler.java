/*
 * Callback contract for share and authorization events, one call per platform; it extends
 * Parcelable so handlers can be written into a Parcel or Bundle.
 */
package com.fenrilin.core;

import android.os.Parcelable;

public interface BShareHandler extends Parcelable {
	public void onShareStart(PlatformType platformType, BSShareItem shareItem);

	public void onShareComplete(PlatformType platformType, ShareResult result);

	public void onVerifySuccess(PlatformType platformType, TokenInfo credential);

	public void onVerifyError(PlatformType platformType);
}
