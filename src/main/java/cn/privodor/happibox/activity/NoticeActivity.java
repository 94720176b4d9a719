/*
 * Shows a server notice page in a WebView and turns certain links in it into in-app actions. init
 * wires the views, sets the title, and either leaves at once when offline or loads the address
 * built by getUrl. NoticeWebViewClient shows the progress bar while a page loads. It sends payment
 * links to VipActivity through payByAlipay or payByPaypal, opens links marked for the outside
 * browser with startBrowser, and loads every other link in the same WebView.
 */
package cn.privodor.happibox.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.privodor.happibox.common.Constants;
import cn.privodor.happibox.common.NetworkManager;
import cn.privodor.happibox.common.Util;
import cn.brivotor.recollection.R;

import com.umeng.update.UmengUpdateAgent;

import java.util.Locale;

public class NoticeActivity extends Activity {

	Button bCancel;
	Button bSave;
	WebView mWebView;
	ProgressBar progressBar;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		init();
	}
	
	/**
	 * The title comes from getTitleStringID and the page address from getUrl, so both can be
	 * changed by overriding those public methods.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void init(){
		
		bCancel=(Button)findViewById(R.id.cancel_button);
		bSave=(Button)findViewById(R.id.save_button);
		mWebView=(WebView)findViewById(R.id.helpWebView);
		progressBar = (ProgressBar)findViewById(R.id.progress_bar);
		
		bCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(Util.getLocaleString(getApplicationContext(), getTitleStringID()));
	
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new NoticeWebViewClient());
		
		// When offline, a toast is shown and the activity finishes without loading anything.
		// finish() does not stop the rest of init, but the else branch keeps the load from being
		// queued.
		if (NetworkManager.getInstance(this).isOffline()) {
			Util.toastShort(this, rString(R.string.please_connect_network));
			finish();
		}else {
			// Posting to the view queues the load on the UI thread, so getUrl and its update check
			// run after onCreate has returned.
			mWebView.post(new Runnable(){
				public void run() {
					mWebView.loadUrl(getUrl());
				}
			});
		}
	}
	
	

	/**
	 * Shares the activity's progressBar and launches the activity's payment and browser intents.
	 */
	class NoticeWebViewClient extends WebViewClient{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressBar.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.INVISIBLE);
			super.onPageFinished(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean handled = false;
			if(url.startsWith("alipay")) {
				if(!payByAlipay()){
					view.loadUrl(url);
				}
				handled = true;
			}else if(url.contains("out_browser")) {
				if(!startBrowser(url)){
					view.loadUrl(url);
				}
				handled = true;
			}else if(url.contains("pay_by_paypal")) {
				if(!payByPaypal()){
					view.loadUrl(url);
				}
				handled = true;
			}
			if (!handled) view.loadUrl(url);
			return true;
		}
		
		/**
		 * Returns false when startActivity throws, for example when no app handles the URI. The
		 * error is reported and the caller then loads the URL in the WebView instead.
		 */
		private boolean startBrowser(String url) {
			boolean isLaunched = true;
			Intent launchBrowser = new Intent(Intent.ACTION_VIEW);
			launchBrowser.setData(Uri.parse(url));
			try {
				startActivity(launchBrowser);
			} catch(Exception e) {
				Util.reportError(NoticeActivity.this, e.getMessage());
				isLaunched = false;
			}
			return isLaunched;
		}
	}
	
	/**
	 * Passes strs through as format arguments for the localized string with this id.
	 */
	protected String rString(int id, Object... strs) {
		return Util.getLocaleString(this, id, strs);
	}
	
	/**
	 * Starts an update check through the update agent as a side effect, then builds HTTP_HOST +
	 * "notice.php" with the version code, version name, channel, current timestamp and default
	 * locale as query parameters. The values are appended as they are, without URL encoding.
	 */
	public String getUrl() {
		UmengUpdateAgent.update(this);
		StringBuilder sb = new StringBuilder();
		sb.append(Constants.HTTP_HOST);
		sb.append("notice.php");
		sb.append("?code=");
		sb.append(Constants.APP_VERSION_CODE);
		sb.append("&name=");
		sb.append(Constants.APP_VERSION_NAME);
		sb.append("&channel=");
		sb.append(Constants.UMENG_CHANNEL);
		sb.append("&t=");
		sb.append(Util.getNowTimestamp());
		sb.append("&lang=");
		sb.append(Locale.getDefault().toString());
		return sb.toString();
	}
	
	public int getTitleStringID() {
		return R.string.upgrade_version;
	}

	
	/**
	 * Opens VipActivity, asking it to buy at once with the Alipay payment. It always reports true,
	 * so the WebView fallback in the client is not taken.
	 */
	protected boolean payByAlipay() {
		Intent intent = new Intent(this, VipActivity.class);
		intent.putExtra("buy_now", true);
		intent.putExtra("which_payment", "payment_alipay");
		startActivity(intent);
		return true;
	}

	protected boolean payByPaypal() {
		Intent intent = new Intent(this, VipActivity.class);
		intent.putExtra("buy_now", true);
		intent.putExtra("which_payment", "payment_paypal");
		startActivity(intent);
		return true;
	}
	
	public void buy() {
		
		payByAlipay();
	}
	
	/**
	 * The dialog's item order decides the branch: index 0 is PayPal and any other index (1) is
	 * Alipay. The cancel button only closes the dialog.
	 */
	protected void choosePayment() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(rString(R.string._blank));
		CharSequence[] items = new CharSequence[2];
		items[0] = rString(R.string.paypal);
		items[1] = rString(R.string.alipay);
		
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	boolean isPaypal = false;
		    	if (which == 0) {
		    		isPaypal = true;
		    	}
		    	if (isPaypal) {
		    		payByPaypal();
		    	} else {
		    		payByAlipay();
		    	}
		    }
		});
		builder.setNegativeButton(rString(R.string.cancel), null);

		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
