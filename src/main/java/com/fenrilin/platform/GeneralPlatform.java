/*
 * Handles a platform type that has no API of its own by showing a browser dialog from the
 * configured dialog builder. getUrl builds the share address for that type with BSUtils.buildUrl.
 * Token storage is turned off by a no-op override, and validation always passes.
 */
package com.fenrilin.platform;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;

import com.fenrilin.core.BShareMessageDispatcher;
import com.fenrilin.core.Config;
import com.fenrilin.core.PlatformType;
import com.fenrilin.exception.InvalidShareParamsException;
import com.fenrilin.utils.BSUtils;

public class GeneralPlatform extends BasePlatform {
	
	private static final long serialVersionUID = -7598538382059147883L;

	private PlatformType platformType;

	public GeneralPlatform(Context context, PlatformType platformType) {
		super(context);
		this.platformType = platformType;
	}
	

	@Override
	public void share() {
		BShareMessageDispatcher.onShareStart(platformType, shareItem);
		// With a null type only the start event fires: no dialog is shown and sr stays
		// unsuccessful.
		if (null != platformType) {
			shareItem.setPlatform(platformType);
			Dialog dialog = Config.configObject().getDialogBuilder().buildBrowserDialog(getContext(), this, Config.configObject().isAutoCloseShareList());
			dialog.show();
			// Success is recorded as soon as the dialog is shown, not when the user finishes in
			// the browser.
			sr.setSuccess(true);
			
		}
	}

	@Override
	public void setAccessTokenAndSecret(String accessToken, String accessTokenSecret, String expiredTime) {
		// Overrides the base version so nothing is written to token storage.
		return;
	}

	@Override
	public boolean validation(boolean allowAutoVerify) {
		return true;
	}

	@Override
	public String getUrl() {
		String url;
		// Sets the item's platform first so buildUrl targets this type. Returns "" when there is
		// no item and null when buildUrl rejects the item's parameters.
		try {
			if (shareItem != null) {
				shareItem.setPlatform(getPlatformType());
				url = BSUtils.buildUrl(shareItem);		
			} else {
				url = "";
			}
		} catch (InvalidShareParamsException e) {
			Log.e("bshare", "share", e);
			url = null;
		}
		
		return url;
	}


	@Override
	public PlatformType getPlatformType() {
		return platformType;
	}

}
