/*
 * Hosts a WebView inside a dialog that loads the platform's URL. The dialog closes on the back
 * key, on page errors, or when a subclass claims a page start. onCreate builds the layout and
 * starts AsynOpenUrl, which fetches the URL off the UI thread and loads it only when the device is
 * online. The client from createWebViewClient drives the progress bar and consults the onPageStart
 * hook. share() runs the platform's share on its own thread at most once per dialog.
 */
package com.fenrilin.component;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.fenrilin.core.Constants;
import com.fenrilin.platform.Platform;
import com.fenrilin.utils.BSUtils;

public class BrowserDialog extends Dialog {

	protected Button backButton;

	protected ProgressBar progressBar;

	protected boolean autoClose;

	protected Platform platform;

	protected WebView browser;

	protected RelativeLayout content;

	/**
	 * Read and set only under this object's monitor in share(). It is never cleared, so each
	 * dialog shares at most once.
	 */
	private boolean hasShared = false;

	public BrowserDialog(Context context, Platform platform, boolean autoClose) {
		super(context);
		this.platform = platform;
		this.autoClose = autoClose;
	}

	public BrowserDialog(Context context, Platform platform) {
		this(context, platform, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before initWebView, which adds both the browser and this bar to content. For
		// that reason content must also exist before initWebView is called.
		progressBar = new ProgressBar(getContext());

		content = new RelativeLayout(getContext());
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		float[] dimensions;
		// 根据横竖屏设定dialog窗口大小
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		float DENSITY = getContext().getResources().getDisplayMetrics().density;

		// A square display counts as landscape, because only a width strictly less than the height
		// selects portrait.
		if (display.getWidth() < display.getHeight()) {
			dimensions = Constants.DIMENSIONS_PORTRAIT;
		} else {
			dimensions = Constants.DIMENSIONS_LANDSCAPE;
		}

		// Scales density-independent sizes to pixels, rounding to the nearest pixel. For example,
		// 213 at density 1.5 gives (int)(319.5 + 0.5) = 320.
		FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
				(int) (dimensions[0] * DENSITY + 0.5f),
				(int) (dimensions[1] * DENSITY + 0.5f));

		initWebView();
		addContentView(content, contentParams);

		setCanceledOnTouchOutside(true);
		// 打开授权URL
		new AsynOpenUrl(platform).execute();
	}

	
	
	/**
	 * A back press stops any page load, dismisses the dialog if it is showing and consumes the
	 * event.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			browser.stopLoading();
			if(isShowing()){
				dismiss();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}



	@SuppressLint("SetJavaScriptEnabled")
	protected void initWebView() {
		browser = new WebView(getContext());
		browser.getSettings().setSavePassword(false);
		browser.getSettings().setSaveFormData(false);
		browser.getSettings().setJavaScriptEnabled(true);
		browser.getSettings().setBuiltInZoomControls(true);
		browser.getSettings().setSupportZoom(true);
		// The initial scale is a percentage, so pages open at 70%.
		browser.setInitialScale(70);

		browser.setWebViewClient(createWebViewClient());
		browser.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				// JavaScript alerts become a native dialog that cannot be cancelled. Confirming
				// the JsResult on OK is what lets the page's script continue.
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
						.setTitle("Alert").setMessage(message)
						.setPositiveButton("ok",
								new AlertDialog.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										result.confirm();
									}
								});
				builder.setCancelable(false);
				builder.create();
				builder.show();
				return true;
			}
		});

		// 添加WebView对象
		FrameLayout.LayoutParams browserParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		browser.setLayoutParams(browserParams);
		RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams1.addRule(RelativeLayout.CENTER_IN_PARENT);
		content.addView(browser, layoutParams1);

		// 添加进度条
		RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams2.addRule(RelativeLayout.CENTER_IN_PARENT);
		content.addView(progressBar, layoutParams2);
	}

	/**
	 * Synchronized on the same monitor that share() uses, since worker threads such as the one in
	 * AuthorizeDialog call it.
	 */
	public synchronized Platform getPlatform() {
		return platform;
	}

	/**
	 * doInBackground performs the platform's URL lookup so onCreate is not blocked. onPreExecute
	 * and onPostExecute run on the UI thread, where views may be changed.
	 */
	class AsynOpenUrl extends AsyncTask<Object, Object, String> {
		private Platform platform;

		public AsynOpenUrl(Platform platform) {
			this.platform = platform;
		}

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Object... params) {
			return platform.getUrl();
		}

		@Override
		protected void onPostExecute(String url) {
			// An empty or null URL leaves the dialog open with the progress bar hidden. An offline
			// device gets a toast and the dialog closes.
			if (!TextUtils.isEmpty(url)) {
				// 加载url
				if(BSUtils.isOnline(BrowserDialog.this.getContext())){
					browser.loadUrl(url);
				}else{
					BSUtils.showNotificationToast(getContext().getString(BSUtils.getResourseIdByName(getContext(), "string", "bshare_error_msg_offline")), getContext());
					dismiss();
				}
			} else {
				progressBar.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Hook for subclasses. Return true to stop the load and dismiss the dialog, or false to let
	 * the page continue.
	 */
	protected boolean onPageStart(WebView view, String url, Bitmap favicon) {
		return false;
	}

	protected WebViewClient createWebViewClient() {
		return new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressBar.setVisibility(View.VISIBLE);
				boolean jump = onPageStart(view, url, favicon);
				if (!jump) {
					super.onPageStarted(view, url, favicon);
				} else {
					// Stopping the load before dismissing keeps the intercepted page from loading
					// any further.
					browser.stopLoading();
					progressBar.setVisibility(View.INVISIBLE);
					dismiss();
				}
			}

			// pages with invalid certificates are not loaded
			@SuppressLint("NewApi")
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				handler.cancel();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.INVISIBLE);
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				progressBar.setVisibility(View.INVISIBLE);
				Log.e("bshare::receivedError", description);
				// Any load error closes the dialog after its description is logged.
				dismiss();
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		};
	}

	/**
	 * The check and the set sit in one synchronized block so two concurrent callers cannot both
	 * pass. The share itself runs on a new thread outside the lock.
	 */
	public void share() {
		synchronized (this) {
			if (hasShared) {
				return;
			} else {
				hasShared = true;
			}
		}
		Log.d("bshare::share", platform.toString());
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				platform.share();
			}
		});
		thread.start();
	}



	/**
	 * A back key-up hides the progress bar, stops loading and dismisses the dialog. Any other key
	 * returns false without reaching the superclass.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// 返回键
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 点击后返回主界面的代码
			progressBar.setVisibility(View.INVISIBLE);
			browser.stopLoading();
			dismiss();
			return true;
		}

		return false;
	}

}
