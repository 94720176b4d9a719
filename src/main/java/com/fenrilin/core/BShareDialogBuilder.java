/*
 * Creates the dialogs the share flow shows: a list of share targets, a further list, an
 * authorization dialog and a browser dialog. Each method passes its arguments unchanged to a
 * constructor and returns the new dialog.
 */
package com.fenrilin.core;

import android.app.Dialog;
import android.content.Context;

import com.fenrilin.component.AuthorizeDialog;
import com.fenrilin.component.BrowserDialog;
import com.fenrilin.platform.Platform;
import com.fenrilin.ui.MoreDialog;
import com.fenrilin.ui.ShareListDialog;

public class BShareDialogBuilder {

	/**
	 * A new dialog is made on each call; nothing is cached or shown here, so the caller must show
	 * it.
	 */
	public Dialog buildShareListDialog(Context context, BSShareItem shareItem, BShareWindowHandler windowHandler) {
		return new ShareListDialog(context, shareItem, windowHandler);
	}
	
	public Dialog buildMoreListDialog(Context context, BSShareItem shareItem, BShareWindowHandler windowHandler) {
		return new MoreDialog(context, shareItem, windowHandler);
	}

	public Dialog buildAuthorizationDialog(Context context, Platform platform, boolean autoClose) {
		return new AuthorizeDialog(context, platform,autoClose);
	}

	public Dialog buildBrowserDialog(Context context, Platform platform, boolean autoClose) {
		return new BrowserDialog(context, platform, autoClose);
	}

}
