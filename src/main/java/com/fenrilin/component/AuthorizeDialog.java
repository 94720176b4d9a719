/*
 * Specializes the browser dialog to catch a redirect to the platform's callback URL. On a worker
 * thread it turns that redirect into a token, stores the token, starts a single share and then
 * closes the dialog.
 */
package com.fenrilin.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.fenrilin.core.TokenInfo;
import com.fenrilin.core.UserInfo;
import com.fenrilin.platform.Platform;

/**
 * Call the dialog to get the access token.
 * 
 */
public class AuthorizeDialog extends BrowserDialog {

	public AuthorizeDialog(Context context, Platform platform) {
		super(context, platform);
	}

	public AuthorizeDialog(Context context, Platform platform,
			boolean autoClose) {
		super(context, platform, autoClose);
	}

	@Override
	protected boolean onPageStart(WebView view, String url, Bitmap favicon) {
		boolean override = false;

		// Returning true for a callback URL makes the base WebViewClient stop loading and dismiss
		// the dialog at once, while the worker thread below keeps running.
		if (!TextUtils.isEmpty(url)
				&& url.startsWith(this.getPlatform().getCallbackUrl())) {
			progressBar.setVisibility(View.VISIBLE);
			final Uri uri = Uri.parse(url);
			// The token and user lookups run on a separate thread so that onPageStart can return
			// immediately.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {

					TokenInfo tokenInfo = getPlatform().retrieveTokenInfo(
							getContext(), uri);
					if (tokenInfo != null) {
						// 获取到tokenInfo之后一些后续操作，比如获取用户信息的UserInfo
						UserInfo userInfo = AuthorizeDialog.this.getPlatform()
								.retrieveUserInfo(AuthorizeDialog.this.getContext(), tokenInfo);
						System.out.println(userInfo);
					}
					// A null tokenInfo skips storing and sharing, but the progress bar is still
					// hidden and the dialog is still dismissed.
					if (tokenInfo != null) {
						getPlatform().setAccessTokenAndSecret(
								tokenInfo.getToken(),
								tokenInfo.getTokenSecret(),
								tokenInfo.getExpiredTime());
						// share() acts only once per dialog, so a repeated callback cannot start a
						// second share.
						share();
					}
					// Views change only on the UI thread; dismiss() posts there by itself.
					progressBar.post(new Runnable() {
						@Override
						public void run() {
							progressBar.setVisibility(View.INVISIBLE);
						}
					});
					dismiss();
				}
			});
			thread.start();
			override = true;
		}

		return override;
	}
}
