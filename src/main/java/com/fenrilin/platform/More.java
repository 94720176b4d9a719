/*
 * Hands the share item to whatever activity answers the action from Config, sending no share
 * events; getUrl returns null and validation always passes.
 */
package com.fenrilin.platform;

import android.content.Context;
import android.content.Intent;

import com.fenrilin.core.Config;
import com.fenrilin.core.PlatformType;

public class More extends BasePlatform {
	
	private static final long serialVersionUID = 6992298103913540716L;

	public More(Context context) {
		super(context);
		
	}
	

	@Override
	public void share() {
		Intent intent = new Intent();
		intent.setAction(Config.configObject().getMoreAction());
		// Android requires this flag when the activity is started from a Context that is not an
		// Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if(null != getShareItem())
			intent.putExtra("extras_share_item", getShareItem());
		getContext().startActivity(intent);
	}	

	@Override
	public PlatformType getPlatformType() {
		return PlatformType.MORE;
	}

	@Override
	public boolean validation(boolean allowAutoVerify) {
		return true;
	}


	@Override
	public String getUrl() {
		return null;
	}
}
