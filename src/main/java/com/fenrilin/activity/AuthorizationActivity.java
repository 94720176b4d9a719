package com.fenrilin.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenrilin.core.PlatformType;
import com.fenrilin.core.TokenInfo;
import com.fenrilin.platform.Platform;
import com.fenrilin.platform.PlatformFactory;
import com.fenrilin.utils.BSUtils;

/**
 * Full-screen authorization page started by BShare.tryAuthorize with the extras "url" (the
 * authorization URL), "platform" (PlatformType) and "position". When the page redirects to the
 * platform's callback URL the token and user are fetched, a toast tells the outcome and the
 * screen closes. The platform classes send the verify callbacks themselves.
 */
public class AuthorizationActivity extends Activity {

	private Platform platform;

	private WebView browser;

	private View progressBar;

	/** The callback is handled once, even if the WebView reports it again. */
	private boolean handled;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(BSUtils.getResourseIdByName(this, "layout", "bshare_browser"));
		PlatformType pt = getIntent().getParcelableExtra("platform");
		platform = PlatformFactory.getPlatform(this, pt);

		progressBar = findViewById(BSUtils.getResourseIdByName(this, "id", "browser_progress_bar"));
		findViewById(BSUtils.getResourseIdByName(this, "id", "browser_back_button")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		browser = (WebView) findViewById(BSUtils.getResourseIdByName(this, "id", "bshare_web"));
		browser.getSettings().setJavaScriptEnabled(true);
		browser.getSettings().setSavePassword(false);
		browser.getSettings().setSaveFormData(false);
		browser.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (!TextUtils.isEmpty(url) && url.startsWith(platform.getCallbackUrl())) {
					view.stopLoading();
					onCallback(Uri.parse(url));
				} else {
					progressBar.setVisibility(View.VISIBLE);
					super.onPageStarted(view, url, favicon);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.INVISIBLE);
				super.onPageFinished(view, url);
			}
		});
		browser.loadUrl(getIntent().getStringExtra("url"));
	}

	/**
	 * The token and user calls may use the network, so they run off the UI thread.
	 */
	private void onCallback(final Uri uri) {
		if (handled) {
			return;
		}
		handled = true;
		progressBar.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				TokenInfo tokenInfo = platform.retrieveTokenInfo(AuthorizationActivity.this, uri);
				if (tokenInfo != null) {
					platform.retrieveUserInfo(AuthorizationActivity.this, tokenInfo);
					platform.setAccessTokenAndSecret(tokenInfo.getToken(), tokenInfo.getTokenSecret(), tokenInfo.getExpiredTime());
				}
				final String message = getString(BSUtils.getResourseIdByName(AuthorizationActivity.this, "string",
						tokenInfo != null ? "bshare_toast_authorization_success" : "bshare_toast_authorization_failed"));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						BSUtils.showNotificationToast(message, AuthorizationActivity.this);
						finish();
					}
				});
			}
		}).start();
	}
}
