/*
 * Shares the item through the Android chooser for apps that take an HTML ACTION_SEND intent, with
 * the item's title as subject. share sends the start event, builds the body, opens the chooser and
 * may post statistics, but sends no completion event. validation always passes, so no token is
 * needed.
 */
package com.fenrilin.platform;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;

import com.fenrilin.ShareStatistic;
import com.fenrilin.core.BShareMessageDispatcher;
import com.fenrilin.core.Config;
import com.fenrilin.core.PlatformType;
import com.fenrilin.utils.BSUtils;

public class EMail extends BasePlatform {

	private static final long serialVersionUID = 3503771409844131517L;

	public EMail(Context context) {
		super(context);
	}

	@Override
	public void share() {
		BShareMessageDispatcher.onShareStart(PlatformType.EMAIL, shareItem);
		String sendContent = shareItem.getContent();
		String url = getUrl();
		// If the content is empty, the body becomes the title, a space and the link. Otherwise,
		// when tracking is on and the item has a URL, every occurrence of that URL in the content
		// is replaced by the tracking URL, so "see U" becomes "see T".
		if(TextUtils.isEmpty(sendContent)) {
			sendContent = shareItem.getTitle() + " " + url;
		}else{
			if (Config.configObject().isShouldTrackBackClick() && !TextUtils.isEmpty(shareItem.getUrl())) {
				sendContent = sendContent.replace(shareItem.getUrl(), url);
			}
		}
		
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/html");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, shareItem.getTitle());
		emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(sendContent));
		// The Context must still be alive here. The chooser title is a string resource looked up
		// by name.
		getContext().startActivity(Intent.createChooser(emailIntent, getContext().getString(BSUtils.getResourseIdByName(getContext(), "string", "bshare_select_email_app"))));
		
		if (Config.configObject().isNeedStatistics()) {
			ShareStatistic.postShareStatistic(PlatformType.EMAIL, shareItem, null);
		}
	}

	@Override
	public boolean validation(boolean allowAutoVerify) {
		return true;
	}
	
	@Override
	public String getUrl() {
		// Returns the tracking URL keyed by the email platform id when click tracking is
		// configured, otherwise the item's plain URL.
		return Config.configObject().isShouldTrackBackClick() ? shareItem.getTrackUrl(PlatformType.EMAIL.getPlatformId()) : shareItem.getUrl();
	}
	
	@Override
	public PlatformType getPlatformType() {
		
		return PlatformType.EMAIL;
	}
}
