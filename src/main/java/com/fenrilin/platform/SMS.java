/*
 * Hands the share text to the device's SMS composer through an Intent, so no authorization is
 * involved and validation always passes. shareItem must be set before share or getUrl is called,
 * since both read it without a null check.
 */
package com.fenrilin.platform;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.fenrilin.ShareStatistic;
import com.fenrilin.core.BShareMessageDispatcher;
import com.fenrilin.core.Config;
import com.fenrilin.core.PlatformType;

public class SMS extends BasePlatform {

	private static final long serialVersionUID = 5574691870011000440L;

	public SMS(Context context) {
		super(context);

	}

	@Override
	public void share() {
		BShareMessageDispatcher.onShareStart(PlatformType.SMS, shareItem);
		String content = shareItem.getContent();
		String url = getUrl();
		// With no content, the body becomes the title, a space and the link, for example "News"
		// plus link U gives "News U".
		if (TextUtils.isEmpty(content)) {
			content = shareItem.getTitle() + " " + url;
		} else {
			// With click tracking on, the plain link inside the content is swapped for the tracked
			// one from getUrl.
			if (Config.configObject().isShouldTrackBackClick() && !TextUtils.isEmpty(shareItem.getUrl())) {
				content = content.replace(shareItem.getUrl(), url);
			}
		}
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.putExtra("sms_body", content);
		sendIntent.setType("vnd.android-dir/mms-sms");
		// Statistics are posted right after the composer opens, whether or not the message is
		// sent, and without a user id.
		getContext().startActivity(sendIntent);
		if (Config.configObject().isNeedStatistics()) {
			ShareStatistic.postShareStatistic(PlatformType.SMS, shareItem, null);
		}
	}

	@Override
	public boolean validation(boolean necessary) {

		return true;
	}

	@Override
	public String getUrl() {
		// Returns the plain item URL, or with tracking on, the tracked URL for the SMS platform
		// id.
		String url = "";
		if (!Config.configObject().isShouldTrackBackClick()) {
			url = shareItem.getUrl();
		} else {
			url = shareItem.getTrackUrl(PlatformType.SMS.getPlatformId());
		}
		return url;
	}

	@Override
	public PlatformType getPlatformType() {
		return PlatformType.SMS;
	}
}
